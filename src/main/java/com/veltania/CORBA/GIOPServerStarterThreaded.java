/*
 * Accepts connections on a dedicated thread and registers a threaded worker for each new
 * transport. _destroy stops accepting, waits for that thread to finish, and then destroys the
 * workers through the base class.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Acceptor;
import com.veltania.OCI.Transport;

import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.SystemException;

final class
GIOPServerStarterThreaded extends GIOPServerStarter
{

    private static final class StarterThread extends Thread
    {

        public void run()
        {
            owner.starterRun();
        }

        private GIOPServerStarterThreaded owner = null;

        StarterThread(GIOPServerStarterThreaded owner)
        {
            super("ORBACUS:Server:StarterThread");
            this.owner = owner;
        }
    }


    protected void finalize()
        throws Throwable
    {
        if(!destroy_)
            throw new InternalError();
        else
            super.finalize();
    }

    /**
     * Runs only once. Shutting the acceptor down makes a blocked accept return. It must not be
     * called from the starter thread itself, because join would then wait forever.
     */
    void _destroy()
    {
        if(destroy_)
            return;
        destroy_ = true;
        acceptor_.shutdown();
        if(starterThread_.equals(Thread.currentThread()))
            throw new InternalError();
        while(starterThread_.isAlive())
            try
            {
                starterThread_.join();
            }
            catch(InterruptedException ex) { }
        super._destroy();
    }

    /**
     * Accepts in a loop until destroyed. A transport accepted after destruction has begun is
     * closed instead of getting a worker. NO_PERMISSION only skips that connection, while any
     * other SystemException ends the loop.
     */
    public void starterRun()
    {
        while(!destroy_)
        { 
            try
            {
                Transport transport = acceptor_.accept();
                if(transport == null)
                {
                    throw new InternalError();
                }

                if(destroy_)
                {
                    transport.close();
                    break;
                }

                synchronized(workersMutex_)
                {
                    workers_.addElement(
                        new GIOPServerWorkerThreaded(boa_, this, transport));
                }

            }
            // ignore
            catch(NO_PERMISSION ex) { }
            catch(SystemException ex)
            {
                break;
            }
        }
    }

    /**
     * Without lingering the thread is never started, so isAlive is false and _destroy does not
     * wait on it.
     */
    GIOPServerStarterThreaded(BOA boa, Acceptor acceptor, boolean lingering)
    {
        super(boa, acceptor, lingering);
        destroy_ = false;
        if(lingering)
            starterThread_.start();
    }

    Thread starterThread_ = new StarterThread(this);
    private boolean destroy_;
}
