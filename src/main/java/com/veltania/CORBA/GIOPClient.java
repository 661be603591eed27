package com.veltania.CORBA;

import com.veltania.OCI.Connector;
import com.veltania.OCI.Transport;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;

/**
 * Sends GIOP 1.0 requests through a single worker that is created on first use and replaced after
 * a connection failure. worker_ is only read or swapped under workerMutex_.
 */
final class GIOPClient extends Client
{
    /**
     * Writes the 12-byte message header and the request header in front of a body that the caller
     * marshalled after offset() bytes. The request id and the response flag have fixed sizes, so
     * the header length matches offset() when the key and operation are the same.
     */
    private int
    addHeaders(Delegate delegate, String operation,
               int reqId, boolean oneway, OutputStream out)
    {
        //
        // Add the GIOP header
        //
        org.omg.GIOP.MessageHeader header = new org.omg.GIOP.MessageHeader();

        header.magic = new char[4];
        header.magic[0] = 'G';
        header.magic[1] = 'I';
        header.magic[2] = 'O';
        header.magic[3] = 'P';
        header.version = new org.omg.GIOP.Version((byte)1, (byte)0);
        header.flag = (byte)0; // No little endian unmarshalling
        header.message_type = org.omg.GIOP.MsgType._Request;
        // The size excludes the 12-byte GIOP header: a stream with count_ 100 gives message_size
        // 88.
        header.message_size = out.count_ - 12;

        //
        // Add the target key
        //
        if(delegate._OB_key() == null || delegate._OB_key().length == 0)
        {
            // The key is fetched lazily from the connector. An empty key means the IOR can't be
            // used and is treated as an internal error.
            delegate._OB_key(connector_.is_usable(delegate._OB_ior()));
            if(delegate._OB_key().length == 0)
                throw new InternalError();
        }

        //
        // Add the request header
        //
        org.omg.GIOP.RequestHeader request = new org.omg.GIOP.RequestHeader();

        request.service_context = new org.omg.IOP.ServiceContext[0];
        request.request_id = reqId;
        request.response_expected = !oneway;
        request.reserved = new byte[3];
        request.object_key = delegate._OB_key();
        request.operation = operation;
        request.requesting_principal = new Principal();

        //
        // Temporarily avoid writing the alignment information of the
        // request header.  The alignment is the size of the headers.
        //
        int count = out.count_;
        // Writing from position 0 puts the headers over the reserved front of the buffer. After
        // the message header the stream is at 12, as offset() was, so the request header gets the
        // same padding.
        out.count_ = 0;

        //
        // Write message & request header into stream
        //
        org.omg.GIOP.MessageHeaderHelper.write(out, header);
        org.omg.GIOP.RequestHeaderHelper.write(out, request);

        //
        // Reset stream count
        //
        out.count_ = count;

        return request.request_id;
    }

    /**
     * Returns the current worker, connecting first if there is none. The connect happens under the
     * lock, so concurrent callers wait and then share one connection. A non-negative timeout
     * bounds the connect and turns a failed connect into NO_RESPONSE; a negative timeout blocks.
     */
    private GIOPClientWorker
    getWorker(int timeout)
    {
	synchronized(workerMutex_)
	{
	    if(worker_ == null)
	    {
		Transport transport;

		if(timeout >= 0)
		{
		    transport = connector_.connect_timeout(timeout);
		    if(transport == null)
			throw new org.omg.CORBA.NO_RESPONSE();
		}
		else
		{
		    transport = connector_.connect();
		}

		// 0: blocking concurrency model, 1: threaded
		switch(ORB.conc_model().value())
		{
                case 0:
		    worker_ = new GIOPClientWorkerBlocking(this, transport);
                    break;
                case 1:
		    worker_ = new GIOPClientWorkerThreaded(this, transport);
                    break;
                default:
                    throw new InternalError();
		}
	    }

	    return worker_;
	}
    }

    GIOPClient(ORB orb, Connector connector)
    {
        super(orb);
        connector_ = connector;
    }

    /**
     * A worker still set at collection time means _destroy was never called.
     */
    protected void 
    finalize()
        throws Throwable
    {
        if(worker_ != null)
            throw new InternalError();
        
        super.finalize();
    }
    
    /**
     * The worker is detached under the lock but destroyed outside it, so its flush and close don't
     * hold up getWorker.
     */
    void
    _destroy()
    {
	GIOPClientWorker worker;

	synchronized(workerMutex_)
	{
	    worker = worker_;
	    worker_ = null;
	}

	if(worker != null)
	    worker._destroy();
    }
    
    /**
     * Called by a worker whose connection failed. Only the current worker is cleared, so a late
     * call from a replaced worker never drops its successor. A worker that is no longer current is
     * not destroyed here.
     */
    void
    destroyWorker(GIOPClientWorker worker)
    {
	if(worker == null)
	    throw new InternalError(); // Should never happen

	GIOPClientWorker w = null; // This one has to be destroyed
	
        synchronized(workerMutex_)
        {
            if(worker_ == worker)
            {
                w = worker_;
                worker_ = null;
            }
        }

	if(w != null)
	    w._destroy();
    }
    
    Connector 
    connector()
    {
        return connector_;
    }


    Transport 
    transport()
    {
        return getWorker(-1).transport();
    }


    /**
     * Returns the length of both headers, which is where the caller must start marshalling the
     * body. Request id 0 and response_expected true are placeholders; addHeaders overwrites them
     * with values of the same size.
     */
    int 
    offset(Delegate delegate, String operation)
    {
        //
        // Add the target key
        //
        if(delegate._OB_key() == null || delegate._OB_key().length == 0)
        {
            delegate._OB_key(connector_.is_usable(delegate._OB_ior()));
            if(delegate._OB_key().length == 0)
                throw new InternalError();
        }

        //
        // Create a marshal buffer
        //
        OutputStream out = new OutputStream(1024);

        //
        // Don't add a GIOP header (12 bytes is GIOP header size)
        //
        out.count_ = 12;

        //
        // Add the request header
        //
        org.omg.GIOP.RequestHeader request = new org.omg.GIOP.RequestHeader();

        request.service_context = new org.omg.IOP.ServiceContext[0];
        request.request_id = 0;
        request.response_expected = true;
        request.reserved = new byte[3];
        request.object_key = delegate._OB_key();
        request.operation = operation;
        request.requesting_principal = new Principal();

        //
        // Write request header into stream
        //
        org.omg.GIOP.RequestHeaderHelper.write(out, request);

        //
        // Return the offset following the request header
        //
        return out.count_;
    }

    /**
     * Sends a two-way request and waits for its reply. Each pass takes a fresh request id and
     * rewrites the headers, so a retry goes out on the current worker under a new id. A
     * COMM_FAILURE is retried once, and only if retry is set. TRANSIENT, which the worker raises
     * on CloseConnection, is retried with no limit. The full timeout applies anew to each pass.
     */
    InputStream
    request(Delegate d, String operation, OutputStream out,
            BooleanHolder hasUserException, BooleanHolder hasLocationForward,
            int timeout, boolean retry)
    {
        org.omg.GIOP.ReplyStatusTypeHolder status =
	    new org.omg.GIOP.ReplyStatusTypeHolder();
	    
	while(true)
	{
	    InputStream in;

            GIOPClientWorker worker = getWorker(timeout);

            int reqId = GIOPClientWorker.getRequestId();

	    addHeaders(d, operation, reqId, false, out);
	    
	    try
	    {
		//
		// Send and receive the request
		//
		in = worker.sendReceiveTimeout(reqId, out, status, timeout);
		// A null stream is only valid as a timeout, which a negative timeout rules out.
		if(in == null)
		{
		    if(timeout < 0)
			throw new InternalError();
		    
		    // Marks the id so that a reply arriving later is dropped instead of staying queued on
		    // the worker.
		    GIOPClientWorker.discardRequest(reqId);

		    throw new org.omg.CORBA.NO_RESPONSE();
		}
	    }
	    catch(org.omg.CORBA.COMM_FAILURE ex)
	    {
		//
		// In case of a COMM_FAILURE exception, we try to resend
		// the request.  A new worker is connected using the
		// Connector, so the connection will be re-established
		// as necessary.
		//
		// Allow retry once
		//
		if(retry)
		{
		    retry = false;
		    continue;
		}
		else
		{
		    throw ex;
		}
	    }
	    catch(org.omg.CORBA.TRANSIENT ex)
	    {
		//
		// If we get a TRANSIENT exception, always retry
		//
		continue;
	    }

	    //
	    // Process the reply status
	    //
	    switch(status.value.value())
	    {
	    case org.omg.GIOP.ReplyStatusType._NO_EXCEPTION:
		hasUserException.value = false;
		hasLocationForward.value = false;
		break;
	    case org.omg.GIOP.ReplyStatusType._USER_EXCEPTION:
		hasUserException.value = true;
		hasLocationForward.value = false;
		break;
	    case org.omg.GIOP.ReplyStatusType._SYSTEM_EXCEPTION:
		Util.unmarshalSystemExceptionThrow(in);
		break;
	    case org.omg.GIOP.ReplyStatusType._LOCATION_FORWARD:
		hasUserException.value = false;
		hasLocationForward.value = true;
		break;
	    default:
		throw new InternalError();
	    }

	    return in;
	}
    }

    /**
     * Sends with response_expected false, and no reply is awaited. sendNonBlocking may leave part
     * of the message queued in the worker until the next send or destroy.
     */
    void
    oneway(Delegate delegate, String operation, OutputStream out, boolean retry)
    {
        while(true)
        {
            GIOPClientWorker worker = getWorker(-1);
            
            int reqId = GIOPClientWorker.getRequestId();

            addHeaders(delegate, operation, reqId, true, out);

            try 
            {
                worker.sendNonBlocking(out);
                return;
            }
	    catch(org.omg.CORBA.COMM_FAILURE ex)
	    {
		//
		// In case of a COMM_FAILURE exception, we try to resend
		// the request.  A new worker is connected using the
		// Connector, so the connection will be re-established
		// as necessary.
		//
		// Allow retry once
		//
		if(retry)
		{
		    retry = false;
		    continue;
		}
		else
		{
		    throw ex;
		}
	    }
	    catch(org.omg.CORBA.TRANSIENT ex)
	    {
		//
		// If we get a TRANSIENT exception, always retry
		//
		continue;
	    }
        }
    }


    /**
     * The reply is collected later by response() or poll() using the id left in reqIdHolder. A
     * retry overwrites the holder with the new id.
     */
    void
    deferred(Delegate d, String operation, OutputStream out,
	     IntHolder reqIdHolder, boolean retry)
    {
	while(true)
	{
	    GIOPClientWorker worker = getWorker(-1);

	    reqIdHolder.value = GIOPClientWorker.getRequestId();

            addHeaders(d, operation, reqIdHolder.value, false, out);

            try
            {
                worker.sendNonBlocking(out);
                return;
            }
	    catch(org.omg.CORBA.COMM_FAILURE ex)
	    {
		//
		// In case of a COMM_FAILURE exception, we try to resend
		// the request.  A new worker is connected using the
		// Connector, so the connection will be re-established
		// as necessary.
		//
		// Allow retry once
		//
		if(retry)
		{
		    retry = false;
		    continue;
		}
		else
		{
		    throw ex;
		}
	    }
	    catch(org.omg.CORBA.TRANSIENT ex)
	    {
		//
		// If we get a TRANSIENT exception, always retry
		//
		continue;
	    }
        }
    }


    /**
     * Waits for the reply to a deferred request, retrying COMM_FAILURE without limit. Replies are
     * queued per worker, so a reply held by a destroyed worker is not found on its replacement.
     */
    InputStream
    response(int reqId, BooleanHolder hasUserException,
	     BooleanHolder hasLocationForward, int timeout)
    {
        org.omg.GIOP.ReplyStatusTypeHolder status =
	    new org.omg.GIOP.ReplyStatusTypeHolder();

	while(true)
	{
	    InputStream in;

	    GIOPClientWorker worker = getWorker(timeout);

	    try
	    {
		in = worker.receiveTimeout(reqId, status, timeout);
		if(in == null)
		{
		    if(timeout < 0)
			throw new InternalError();
		    
		    GIOPClientWorker.discardRequest(reqId);
		    
		    throw new org.omg.CORBA.NO_RESPONSE();
		}
	    }
	    catch(org.omg.CORBA.COMM_FAILURE ex)
	    {
		//
		// In case of a COMM_FAILURE exception, keep retrying
		// with a new connection.
		//
                continue;
	    }

	    //
	    // Process the reply status
	    //
	    switch(status.value.value())
	    {
	    case org.omg.GIOP.ReplyStatusType._NO_EXCEPTION:
		hasUserException.value = false;
		hasLocationForward.value = false;
		break;
	    case org.omg.GIOP.ReplyStatusType._USER_EXCEPTION:
		hasUserException.value = true;
		hasLocationForward.value = false;
		break;
	    case org.omg.GIOP.ReplyStatusType._SYSTEM_EXCEPTION:
		Util.unmarshalSystemExceptionThrow(in);
		break;
	    case org.omg.GIOP.ReplyStatusType._LOCATION_FORWARD:
		hasUserException.value = false;
		hasLocationForward.value = true;
		break;
	    default:
		throw new InternalError();
	    }

	    return in;
	}
    }


    /**
     * Checks once for a deferred reply without waiting; null means it hasn't arrived yet. The id
     * is not discarded, so poll can be called again. Getting the worker may still block on
     * connect.
     */
    InputStream 
    poll(int reqId, BooleanHolder hasUserException,
	 BooleanHolder hasLocationForward)
    {
        org.omg.GIOP.ReplyStatusTypeHolder status =
	    new org.omg.GIOP.ReplyStatusTypeHolder();

	while(true)
	{
	    InputStream in;
	    
	    GIOPClientWorker worker = getWorker(-1);

	    try
	    {
		//
		// Try to receive the reply with timeout of 0 milliseconds.
		//
		in = worker.receiveTimeout(reqId, status, 0);
		if(in == null)
		{
		    return null;
		}
	    }
	    catch(org.omg.CORBA.COMM_FAILURE ex)
	    {
		//
		// In case of a COMM_FAILURE exception, keep retrying
		// with a new connection.
		//
		continue;
	    }

	    //
	    // Process the reply status
	    //
	    switch(status.value.value())
	    {
	    case org.omg.GIOP.ReplyStatusType._NO_EXCEPTION:
		hasUserException.value = false;
		hasLocationForward.value = false;
		break;
	    case org.omg.GIOP.ReplyStatusType._USER_EXCEPTION:
		hasUserException.value = true;
		hasLocationForward.value = false;
		break;
	    case org.omg.GIOP.ReplyStatusType._SYSTEM_EXCEPTION:
		Util.unmarshalSystemExceptionThrow(in);
		break;
	    case org.omg.GIOP.ReplyStatusType._LOCATION_FORWARD:
		hasUserException.value = false;
		hasLocationForward.value = true;
		break;
	    default:
		throw new InternalError();
	    }

	    return in;
	}
    }


    private Connector connector_;
    private GIOPClientWorker worker_;
    private Object workerMutex_ = new Object();
}
