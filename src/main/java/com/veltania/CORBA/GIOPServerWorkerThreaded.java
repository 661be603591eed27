package com.veltania.CORBA;

import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;

import org.omg.CORBA.SystemException;

/**
 * A server worker that serves one connection on its own thread.
 */
final class
GIOPServerWorkerThreaded extends GIOPServerWorker
{

    private static final class WorkerThread extends Thread
    {

        public void run()
        {
            owner.workerRun();
        }

        private GIOPServerWorkerThreaded owner = null;

        WorkerThread(GIOPServerWorkerThreaded owner)
        {
            super("Server:WorkerThread");
            this.owner = owner;
        }
    }

    //
    // Reads the messages of the connection, executes them and sends the
    // replies, until the end of the stream or an error
    //
    public void workerRun()
    {
        try
        {
            while(!destroy_)
            {
                // Each message takes two receives, first the header and then the body. A false
                // result ends the loop as a closed connection.
                setupBuffer();
                if(!transport_.receive_detect(buf_, true))
                    break;
                extractHeader();
                if(!transport_.receive_detect(buf_, true))
                    break;
                execute();
                sendReplies();
            }
        }
        catch(SystemException ex)
        {
            // Send what execute added, such as a MessageError
            sendReplies();
        }
        // Reached on every exit from the loop, so the starter always learns that this worker has
        // ended.
        starter_.destroyWorker(this);
    }

    private void sendReplies()
    {
        for(int i = 0; i < outVec_.size(); i++)
        {
            // Stops at the first failed send; the clear below drops the remaining replies.
            if(!transport_.send_detect((Buffer)outVec_.elementAt(i), true))
                break;
        }
        outVec_.removeAllElements();
    }

    synchronized void _destroy()
    {
        // Only the first call acts.
        if(destroy_)
            return;
        destroy_ = true;
        transport_.shutdown();
        // A thread joining itself would never return, so the join is skipped when the worker
        // thread calls this.
        if(!thread_.equals(Thread.currentThread()))
        {
            //
            // The server shuts down: the thread sends its pending reply,
            // then the connection is closed with CloseConnection
            //
            while(thread_.isAlive())
            {
                try
                {
                    thread_.join();
                }
                catch(InterruptedException ex) { }
            }
            addCloseConnection();
        }
        super._destroy();
    }

    GIOPServerWorkerThreaded(BOA boa, GIOPServerStarterThreaded starter,
                             Transport transport)
    {
        super(boa, starter, transport);
        // Started last, after the superclass constructor has set the transport that run uses at
        // once.
        thread_.start();
    }

    private Thread thread_ = new WorkerThread(this);
    /**
     * Volatile because _destroy sets it under the lock while the worker loop reads it without the
     * lock.
     */
    private volatile boolean destroy_;
}
