/*
 * Serves one connection at a time on the calling thread. startWorker accepts a transport,
 * registers a single blocking worker, and then alternates between reading and executing one
 * message and sending its reply. It keeps going until the worker removes itself from workers_.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Acceptor;
import com.veltania.OCI.Transport;

import org.omg.CORBA.NO_PERMISSION;

final class
GIOPServerStarterBlocking extends GIOPServerStarter
{

    boolean startWorker()
    {
        try
        {
            Transport transport = acceptor_.accept();
            if(transport == null)
            {
                throw new InternalError();
            }
            GIOPServerWorkerBlocking worker = new GIOPServerWorkerBlocking(
				boa_, this, transport);
            workers_.addElement(worker);
            // workers_ holds only this worker. Its size dropping to zero means the worker removed
            // itself through destroyWorker, after the peer closed or an error occurred, and that
            // ends the loop. Any other size is an internal error.
            while(true)
            {
                if(workers_.size() == 0)
                {
                    break;
                }
                if(workers_.size() != 1)
                {
                    throw new InternalError();
                }
                worker.getRequest();
                if(workers_.size() == 0)
                {
                    break;
                }
                if(workers_.size() != 1)
                {
                    throw new InternalError();
                }
                worker.sendReply();
            }
        }
        // Ignore
        catch(NO_PERMISSION ex) { }
        return true;
    }

    protected void finalize()
        throws Throwable
    {
        super.finalize();
    }

    GIOPServerStarterBlocking(BOA boa, Acceptor acceptor, boolean lingering)
    {
        super(boa, acceptor, lingering);
    }
}
