/*
 * Does all network I/O on the calling thread; the methods are synchronized, so one caller at a
 * time reads the connection and files replies meant for other callers for them to collect. A
 * negative timeout means blocking until done; otherwise sending and receiving share one budget in
 * milliseconds. Any SystemException from the transport or from message handling removes this
 * worker from its client and is rethrown, so the next call connects anew.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;

final class GIOPClientWorkerBlocking extends GIOPClientWorker
{
    GIOPClientWorkerBlocking(GIOPClient client, Transport transport)
    {
	super(client, transport);
    }


    protected void 
    finalize()
        throws Throwable
    {
        super.finalize();
    }


    synchronized InputStream
    sendReceiveTimeout(int reqId,
		       OutputStream out,
		       org.omg.GIOP.ReplyStatusTypeHolder status,
		       int timeout)
    {
	//
	// Create and add object buffer to output vector
	//
	Buffer obuf = new Buffer();
	// The request is queued behind any earlier unsent buffers, so bytes go out in order.
	obuf.data(out.buf_, out.count_);
	add(obuf);

	//
	// Send the request
	//
	try
	{
	    if(timeout < 0)
	    {
		for(int j = 0; j < outVec_.size(); j ++)
		{
		    Buffer b = (Buffer)outVec_.elementAt(j);
		    transport_.send(b, true);
		    // A blocking send must write the whole buffer.
		    if(!b.is_full())
			throw new InternalError();
		}
		outVec_.removeAllElements();
	    }
	    else
	    {
		// Time spent sending is taken off the receive budget: with a timeout of 500 and 120 ms
		// spent sending, the receive gets 380.
		long millis = System.currentTimeMillis();
		int elapsed = 0;
		
		while(!outVec_.isEmpty())
		{
		    if(elapsed > timeout)
			return null; // Timeout
		    
		    Buffer b = (Buffer)outVec_.firstElement();
		    
		    int sent = b.pos();
		    transport_.send_timeout(b, timeout);
		    
		    // A send that moves no bytes counts as a timeout, and the unsent rest stays queued.
		    if(sent == b.pos())
			return null; // Timeout

		    if(b.is_full())
			outVec_.removeElementAt(0);
		    
		    long now = System.currentTimeMillis();
		    elapsed = (int)(now - millis);
		}
		
		// If we used to much time, return a timeout right away
		if(elapsed > timeout)
		    return null; // Timeout
		
		// Decrease the timeout (for the receive)
		timeout -= elapsed;
	    }
	}
	catch(org.omg.CORBA.SystemException ex)
	{
	    // Connection dead! Someone else has to re-establish it.
            client_.destroyWorker(this);
            throw ex;
	}

	//
	// Receive the reply
	//
	return receiveTimeout(reqId, status, timeout);
    }


    synchronized InputStream
    receiveTimeout(int reqId,
		   org.omg.GIOP.ReplyStatusTypeHolder status,
		   int timeout)
    {
	InputStream in;
	
	try
	{
	    if(timeout < 0)
	    {
		// Reads and dispatches whole messages until the wanted reply appears; replies for other
		// ids stay in replyVec_.
		while((in = findReply(reqId, status)) == null)
		{
		    //
		    // Receive the header
		    //
		    if(buf_ != null)
			throw new InternalError();
		    setupBuffer();
		    transport_.receive(buf_, true);
		    if(!buf_.is_full())
			throw new InternalError();
		    extractHeader();

		    //
		    // Receive the message 
		    //
		    if(!buf_.is_full())
		    {
			transport_.receive(buf_, true);
			if(!buf_.is_full())
			    throw new InternalError();
		    }
		    execute();
		}
	    }
	    else
	    {
		long millis = System.currentTimeMillis();
		int elapsed = 0;

		while((in = findReply(reqId, status)) == null)
		{
		    if(elapsed > timeout)
			return null; // Timeout
		    
		    // A partial message can remain in buf_ across timed calls, so reading resumes where it
		    // stopped: first the header bytes, then the body.
		    if(buf_ == null)
			setupBuffer();
		    
		    if(buf_.pos() < 12)
		    {
			int oldPos = buf_.pos();
			transport_.receive_timeout(buf_, timeout);
			// A read that adds no bytes counts as a timeout; the caller then discards the request
			// id.
			if(oldPos == buf_.pos())
			    return null; // Timeout
			
			// Once the header is complete, extractHeader grows buf_, and the body read below runs
			// in the same pass.
			if(buf_.is_full())
			    extractHeader();
		    }
		
		    if(buf_.pos() >= 12)
		    {
			if(!buf_.is_full())
			{
			    int oldPos = buf_.pos();
			    transport_.receive_timeout(buf_, timeout);
			    if(oldPos == buf_.pos())
				return null; // Timeout
			}
			
			if(buf_.is_full())
			    execute();
		    }

		    long now = System.currentTimeMillis();
		    elapsed = (int)(now - millis);
		}
	    }
	}
	catch(org.omg.CORBA.SystemException ex)
	{
	    // Connection dead! Someone else has to re-establish it.
            client_.destroyWorker(this);
            throw ex;
	}

	if(in == null)
	    throw new InternalError();
	
	return in;
    }


    synchronized void
    sendNonBlocking(OutputStream out)
    {
	//
	// Create and add object buffer to output vector
	//
	Buffer obuf = new Buffer();
	obuf.data(out.buf_, out.count_);
	add(obuf);

	//
	// Send the request
	//

	try
	{

	    // Sends as much as the transport accepts without blocking; a send with no progress stops
	    // the loop and leaves the rest in outVec_ for a later send or for _destroy.
	    while(!outVec_.isEmpty())
	    {
		Buffer b = (Buffer)outVec_.firstElement();
		
		int sent = b.pos();
		transport_.send(b, false);
		
		if(sent == b.pos())
		    break;
		
		if(b.is_full())
		    outVec_.removeElementAt(0);
	    }
	}
	catch(org.omg.CORBA.SystemException ex)
	{
	    // Connection dead! Someone else has to re-establish it.
            client_.destroyWorker(this);
            throw ex;
	}
    }     
}
