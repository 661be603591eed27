/*
 * Serves a connection from the caller's thread with no queueing thread. getRequest reads and
 * executes one message, and sendReply then writes whatever it queued. A peer close or a
 * SystemException removes the worker from its starter, which destroys it; that lets the starter's
 * loop see that the connection is gone.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;

import org.omg.CORBA.SystemException;

final class
GIOPServerWorkerBlocking extends GIOPServerWorker
{

    void getRequest()
    {
        try
        {
			if(buf_ != null)
            {
                throw new InternalError();
            }
            setupBuffer();
            // receive_detect returning false means the peer closed the connection. The worker is
            // removed and destroyed, and the method returns without an error.
            if(!transport_.receive_detect(buf_, 
				true))
            {
                starter_.destroyWorker(this);
                return;
            }
            if(!buf_.is_full())
            {
                throw new InternalError();
            }
            extractHeader();
            if(!buf_.is_full())
            {
                if(!transport_.receive_detect(buf_, true))
                {
                    starter_.destroyWorker(this);
                    return;
                }
                if(!buf_.is_full())
                {
                    throw new InternalError();
                }
            }
            // If execute queues a MessageError and then throws, the catch below removes the
            // worker, and its _destroy tries to flush that message before closing.
            execute();
        }
        catch(SystemException ex)
        {
            // The worker is destroyed before the exception goes back to the starter's loop.
            starter_.destroyWorker(this);
            throw ex;
        }
    }

    /**
     * At most one buffer is expected, because each getRequest handles a single message. Oneway
     * requests and cancels queue nothing, so the loop may not run at all. The queue is cleared
     * only after every buffer has been fully sent.
     */
    void sendReply()
    {
        try
        {
            if(outVec_.size() > 1)
            {
                throw new InternalError();
            }
            for(int i = 0; i < outVec_.size(); i++)
            {
                Buffer out 
					= (Buffer)outVec_.elementAt(i);
                // send_detect returning false means the peer has gone; the worker is removed and
                // destroyed instead of failing.
                if(!transport_.send_detect(out, true))
                {
                    starter_.destroyWorker(this);
                    return;
                }
                if(!out.is_full())
                {
                    throw new InternalError();
                }
            }
            outVec_.removeAllElements();
        }
        catch(SystemException ex)
        {
            starter_.destroyWorker(this);
            throw ex;
        }
    }

    protected void finalize()
        throws Throwable
    {
        super.finalize();
    }

    GIOPServerWorkerBlocking(BOA boa, GIOPServerStarterBlocking starter,
							 Transport transport)
    {
        super(boa, starter, transport);
    }
}
