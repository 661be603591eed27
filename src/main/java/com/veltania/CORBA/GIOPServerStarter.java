/*
 * Base for the server side that accepts connections: it holds the BOA, the acceptor and the list
 * of live workers, and tears them down. The workers list is guarded by workersMutex_, but workers
 * are destroyed only after the list has been swapped out or the entry removed, so no worker is
 * destroyed while the mutex is held.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Acceptor;

import java.util.Vector;

abstract class
GIOPServerStarter 
{

    /**
     * The base accepts nothing and returns false.
     */
    boolean startWorker()
    {
        return false;
    }

    protected void finalize()
        throws Throwable
    {
        if(workers_.size() != 0)
        {
            throw new InternalError();
        }
        super.finalize();
    }

    /**
     * Closes the acceptor, then swaps in an empty list, so destroyWorker calls made during
     * teardown find nothing and no worker is destroyed twice.
     */
    void _destroy()
    {
        acceptor_.close();
        Vector workers;
        synchronized(workersMutex_)
        {
            workers = workers_;
            workers_ = new Vector();
        }
        if(workers != null)
        {
            for(int i = 0; i < workers.size(); i++)
            {
                GIOPServerWorker worker = (GIOPServerWorker)workers.elementAt(i);
                worker._destroy();
            }
        }
    }

    /**
     * Finds the worker by identity and destroys it only if it was still listed. Repeated calls for
     * the same worker therefore destroy it once.
     */
    void destroyWorker(GIOPServerWorker worker)
    {
        if(worker == null)
        {
            throw new InternalError();
        }
        GIOPServerWorker w = null;
        synchronized(workersMutex_)
        {
            for(int i = 0; i < workers_.size(); i++)
            {
                if(workers_.elementAt(i) == worker)
                {
                    w = (GIOPServerWorker)workers_.elementAt(i);
                    workers_.removeElementAt(i);
                    break;
                }
            }
            
        }
        if(w != null)
            w._destroy();
    }

    GIOPServerStarter(BOA boa, Acceptor acceptor, boolean lingering)
    {
        workers_ = new Vector();
        workersMutex_ = new Object();
        boa_ = boa;
        acceptor_ = acceptor;
        // With lingering, the acceptor starts listening at construction.
        if(lingering)
        {
            acceptor_.listen();
        }
    }

    protected BOA boa_;
    protected Acceptor acceptor_;
    protected Vector workers_;
    protected Object workersMutex_;
}
