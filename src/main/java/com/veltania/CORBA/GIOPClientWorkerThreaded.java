/*
 * Runs one client connection on two background threads. Callers queue outgoing messages through
 * add. A sender thread takes them off with remove and writes each one to the transport. A receiver
 * thread reads whole GIOP messages and passes each to execute. The queue, destroy_ and exception_
 * are read and changed under this object's monitor, and notifyAll wakes the sender, callers
 * waiting for replies and _destroy alike. The first SystemException either thread hits is kept in
 * exception_ and ends the worker, and callers see it on their next send or wait.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;

import org.omg.CORBA.SystemException;
import org.omg.GIOP.ReplyStatusTypeHolder;

final class
GIOPClientWorkerThreaded extends GIOPClientWorker
{

    /**
     * When senderRun returns, this thread sets the owner's senderThread_ to null under the owner's
     * lock and wakes waiters; that is how _destroy learns the sender has finished.
     */
    private static final class SenderThread extends Thread
    {

        public void run()
        {
            owner.senderRun();
            synchronized(owner)
            {
                owner.senderThread_ = null;
                owner.notifyAll();                
            }
        }

        private GIOPClientWorkerThreaded owner = null;

        SenderThread(GIOPClientWorkerThreaded owner)
        {
            super("ORBACUS:Client:SenderThread");
            this.owner = owner;
        }
    }

    /**
     * Does the same for the receiver: receiverThread_ is cleared and waiters are woken once
     * receiverRun returns, so _destroy can stop waiting.
     */
    private static final class ReceiverThread extends Thread
    {

        public void run()
        {
            owner.receiverRun();
            synchronized(owner)
            {
                owner.receiverThread_ = null;
                owner.notifyAll();
            }
        }

        private GIOPClientWorkerThreaded owner = null;

        ReceiverThread(GIOPClientWorkerThreaded owner)
        {
            super("ORBACUS:Client:ReceiverThread");
            this.owner = owner;
        }
    }


    /**
     * Buffers added after destruction has begun are dropped. Only the step from an empty queue to
     * one entry needs a notify, because the sender waits only while the queue is empty.
     */
    protected synchronized void add(Buffer out)
    {
        if(!destroy_)
        {
            super.add(out);
            if(outVec_.size() == 1)
            {
                notifyAll();
            }

        }
    }

    /**
     * Blocks until a buffer is queued or destruction starts; interrupts are swallowed and the wait
     * resumes. Once destroy_ is set it returns null even if buffers remain, which tells senderRun
     * to stop.
     */
    protected synchronized Buffer remove()
    {
        while(!destroy_ && outVec_.size() == 0)
            try
            {
                wait();
            }
            catch(InterruptedException ex) { }

        if(destroy_)
            return null;
        if(outVec_.size() == 0)
        {
            throw new InternalError();
        } else
        {
            Buffer out = (Buffer)outVec_.firstElement();
            outVec_.removeElementAt(0);
            return out;
        }
    }

    /**
     * The field initializer has already created senderThread_ by the time the superclass
     * constructor returns, so it can be started here; both threads are running before this
     * constructor ends.
     */
    GIOPClientWorkerThreaded(GIOPClient client, Transport transport)
    {
        super(client, transport);
        senderThread_.start();
        receiverThread_ = new ReceiverThread(this);
        receiverThread_.start();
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
     * Runs only once. It sets destroy_, wakes every waiter, and shuts the transport down so
     * blocked sends and receives return. It then waits for each thread to clear its own field. A
     * thread calling this from its own error handler skips waiting for itself, which would
     * otherwise never end. wait releases the monitor, so the threads can still enter their
     * synchronized exit blocks.
     */
    synchronized void _destroy()
    {
        if(destroy_)
            return;
        destroy_ = true;
        notifyAll();
        transport_.shutdown();
        if(receiverThread_ != null && 
           !receiverThread_.equals(Thread.currentThread()))
        {
            while(receiverThread_ != null)
			{
                try
                {
                    wait();
                }
                catch(InterruptedException ex) { }
            }
		}
        if(senderThread_ != null && 
           !senderThread_.equals(Thread.currentThread()))
        {
            while(senderThread_ != null)
            {
                try
                {
                    wait();
                }
                catch(InterruptedException ex) { }
            }
        }
        super._destroy();
    }

    synchronized InputStream sendReceiveTimeout(int request_id,
                                                OutputStream out,
                                                ReplyStatusTypeHolder status, 
                                                int timeout)
    {
        // The marshalled bytes of out, up to count_, are copied into a transport buffer before
        // being queued.
        Buffer bufOut = new Buffer();
        bufOut.data(out.buf_, out.count_);
        add(bufOut);
        return receiveTimeout(request_id, status, timeout);
    }

    /**
     * A negative timeout waits until the reply or a failure arrives, zero checks once and returns
     * null if nothing is there, and a positive timeout waits up to that many milliseconds. For
     * example, with a timeout of 500, a wake-up at 200 ms leads to wait(300), and once elapsed
     * reaches 500 the method returns null.
     */
    InputStream receiveTimeout(int request_id, ReplyStatusTypeHolder status,
                               int timeout)
    {
        if(timeout == 0)
		{
            Thread.yield();
		}
        synchronized(this)
        {
            InputStream in = null;
            if(timeout < 0)
            {
                while((in = findReply(request_id, status)) == null && exception_ == null)
				{
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException ex) { }
                }
			}
            else
					if(timeout == 0)
					{
						if((in = findReply(request_id, status)) == null)
						{
							return null;
						}
					} else
					if(timeout > 0)
					{
						long before = System.currentTimeMillis();
						for(int elapsed = 0; (in = findReply(request_id, status)) == null &&
							exception_ == null;)
						{
							if(elapsed >= timeout)
							{
								return null;
							}
							try
							{
								wait(timeout - elapsed);
							}
							catch(InterruptedException ex) { }
							elapsed = (int)(System.currentTimeMillis() - before);
						}
					}
            // A recorded failure destroys the worker even when the reply was found, and that reply
            // is still returned; the exception is thrown only if no reply was found.
            if(exception_ != null)
            {
                client_.destroyWorker(this);
                if(in == null)
                    throw exception_;
            }
            if(in == null)
            {
                throw new InternalError();
            } else
            {
                return in;
            }
        }
    }

    /**
     * Queues a oneway message and returns without waiting. Only a failure the threads have already
     * recorded is thrown here, after destroying the worker; a failure while sending this message
     * shows up on a later call.
     */
    synchronized void sendNonBlocking(OutputStream out)
    {
        Buffer bufOut = new Buffer();
        bufOut.data(out.buf_, out.count_);
        add(bufOut);
        if(exception_ != null)
        {
            client_.destroyWorker(this);
            throw exception_;
        }
    }

    /**
     * Each dequeued buffer is written with a blocking send and must be fully written afterwards.
     */
    public void senderRun()
    {
        while(!destroy_) 
        {
            try
            {
                Buffer bufOut = remove();
                if(bufOut == null)
                {
                    return;
                }
                transport_.send(bufOut, true);
                if(!bufOut.is_full())
                {
                    throw new InternalError();
                }
            }
            catch(SystemException ex)
            {
                // Only the first exception is kept. Waiters are woken so blocked callers see it,
                // and _destroy is called from this thread, so it does not wait on this thread
                // itself.
                synchronized(this)
                {
                    if(exception_ == null)
                    {
                        exception_ = ex;
                    }
                    notifyAll();
                    _destroy();
                    return;
                }
            }
        }

    }

    /**
     * Reads the 12-byte header first. extractHeader then grows buf_ to the full message size, and
     * the body is read only if bytes are still missing. execute runs under the lock and only while
     * not destroyed, and notifyAll then lets callers in receiveTimeout look for their reply.
     */
    public void receiverRun()
    {
        while(!destroy_) 
        {
            try
            {
				// buf_ must have been released by the previous message's processing before a new
				// one is set up.
				if(buf_ != null)
                {
                    throw new InternalError();
                }
                setupBuffer();
                transport_.receive(buf_, true);
                if(!buf_.is_full())
                {
                    throw new InternalError();
                }
                extractHeader();
                // A message with an empty body is already full after its header, so the second
                // receive is skipped.
                if(!buf_.is_full())
                {
                    transport_.receive(buf_, true);
                    if(!buf_.is_full())
                    {
                        throw new InternalError();
                    }
                }
                synchronized(this)
                {
                    if(!destroy_)
                    {
                        execute();
                        notifyAll();
                    }
                }
            }
            catch(SystemException ex)
            {
                // Records the first failure, wakes waiters and tears the worker down from this
                // thread before the loop exits.
                synchronized(this)
                {
                    if(exception_ == null)
                    {
                        exception_ = ex;
                    }
                    notifyAll();
                    _destroy();
                }
                return;
            }
        }
    }

    /**
     * Created with the object and started in the constructor; the thread sets it to null itself
     * when it exits.
     */
    Thread senderThread_ = new SenderThread(this);
    Thread receiverThread_;
    /**
     * Set only by _destroy; both thread loops also read it outside the lock as their exit test.
     */
    private boolean destroy_;
    /**
     * Holds the first SystemException from either thread; later ones are dropped.
     */
    private SystemException exception_;
}
