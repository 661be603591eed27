/*
 * Keeps the state of one client connection for GIOP: it queues outgoing buffers in outVec_, reads
 * each incoming message into buf_ as a 12-byte header and then its body, and files replies in
 * replyVec_ by request id. A subclass drives the order of calls: setupBuffer, fill the 12 header
 * bytes, extractHeader, fill the body, then execute. Callers then take their reply with findReply.
 * Request ids come from one static counter shared by all workers, and ids passed to discardRequest
 * make execute drop the matching reply.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;

abstract class GIOPClientWorker
{
    /**
     * One received reply waiting for the caller with the same request id; its stream is positioned
     * just past the reply header, because execute has already read that header.
     */
    protected static final class Reply
    {
        Reply(int id, InputStream i, org.omg.GIOP.ReplyStatusType s)
        {
            reqId = id;
            in = i;
            status = s;
        }

        int reqId;
        InputStream in;
        org.omg.GIOP.ReplyStatusType status;
    }


    /**
     * Only queues a 12-byte MessageError header with an empty body on outVec_, so it goes out with
     * the next send or in _destroy; every protocol error path in this class calls it before
     * throwing.
     */
    protected final void
    addMessageError()
    {
        OutputStream out = new OutputStream(12);

        org.omg.GIOP.MessageHeader header = new org.omg.GIOP.MessageHeader();

        header.magic = new char[4];
        header.magic[0] = 'G';
        header.magic[1] = 'I';
        header.magic[2] = 'O';
        header.magic[3] = 'P';
        header.version = new org.omg.GIOP.Version((byte)1, (byte)0);
        header.flag = (byte)0; // No little endian unmarshalling
        header.message_type = org.omg.GIOP.MsgType._MessageError;
        header.message_size = 0;

        org.omg.GIOP.MessageHeaderHelper.write(out, header);
        
        Buffer obuf = new Buffer();
        obuf.data(out.buf_, out.count_);
        add(obuf);
    }


    protected final void
    setupBuffer()
    {
        buf_ = new Buffer(12);
    }


    protected final void
    extractHeader()
    {
        byte[] data = buf_.data();

        // The magic is checked on the raw bytes because its check does not depend on byte order.
        if(data[0] != 'G' || data[1] != 'I' || data[2] != 'O' || data[3] != 'P')
        {
            addMessageError();
            throw new org.omg.CORBA.COMM_FAILURE("", 17,
            org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);   
        }

        // The first decode is done big-endian only to reach the one-byte flag; the header is then
        // read again in the flagged byte order so that message_size comes out right, e.g. bytes 10
        // 00 00 00 give 16 when little-endian.
        InputStream in = new InputStream(data, 12, 0, false);
        hdr_ = org.omg.GIOP.MessageHeaderHelper.read(in);
        if(in.pos_ != 12)
            throw new InternalError(); 

        boolean littleEndian = ((hdr_.flag & 1) != 0);
        in = new InputStream(data, 12, 0, littleEndian);
        hdr_ = org.omg.GIOP.MessageHeaderHelper.read(in);
        if(in.pos_ != 12)
            throw new InternalError(); 

        // The upper bound keeps 12 + message_size from overflowing an int in the realloc below;
        // for example, Integer.MAX_VALUE - 11 is rejected.
        if(hdr_.message_size < 0 || hdr_.message_size > Integer.MAX_VALUE - 12)
        {
            addMessageError();
            throw new org.omg.CORBA.COMM_FAILURE("", 17,
            org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);   
        }

        // Callers check is_full afterwards to see whether body bytes must still be read.
        buf_.realloc(12 + hdr_.message_size);
    }

    protected void
    add(Buffer buf)
    {
        // Buffers are kept in arrival order; senders drain from the front.
        outVec_.addElement(buf);
    }
    
    protected final void
    execute()
    {
	// The byte order recorded in the header also governs the body, and the stream starts at offset
	// 12, past the header.
	boolean littleEndian = ((hdr_.flag & 1) != 0);
    
	org.omg.GIOP.MsgType msgType =
	    org.omg.GIOP.MsgType.from_int(hdr_.message_type);

	InputStream in = new InputStream(buf_.data(), buf_.length(),
					 12, littleEndian);
	
	// Clearing buf_ lets the next message start with setupBuffer; the blocking receive requires it
	// to be null at that point.
	buf_ = null; // The input stream now holds the message data

	//
	// Handle the incoming message
	//
	if(msgType.value() >= 0 && msgType.value() <= 6)
	{
	    switch(msgType.value())
	    {
		// A client expects none of these, so they are answered with MessageError and the
		// connection is reported as failed.
		case org.omg.GIOP.MsgType._Request:
		case org.omg.GIOP.MsgType._LocateRequest:
		case org.omg.GIOP.MsgType._CancelRequest:
		{
		    addMessageError();
		    throw new org.omg.CORBA.COMM_FAILURE("", 19,
			org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}

		case org.omg.GIOP.MsgType._Reply:
		{
		    org.omg.GIOP.ReplyHeader header = 
			org.omg.GIOP.ReplyHeaderHelper.read(in);

		    boolean found = false;

		    // A reply whose id was discarded is dropped and its id removed, so each discarded id
		    // swallows at most one reply.
		    for(int j = 0; j < discReqIdVec_.size(); j ++)
		    {
			if(((Integer)discReqIdVec_.elementAt(j)).intValue() == header.request_id)
			{
			    found = true;
			    discReqIdVec_.removeElementAt(j);
			    break;
			}
		    }

		    if(!found)
		    {
    			replyVec_.addElement(new Reply(header.request_id, in, header.reply_status));
		    }

		    break;
		}

		case org.omg.GIOP.MsgType._LocateReply:
		{
		    addMessageError();
		    throw new org.omg.CORBA.COMM_FAILURE("", 19,
			org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}

		// The blocking worker's handler destroys this worker on this exception, and the request
		// loops in GIOPClient resend on a new connection.
		case org.omg.GIOP.MsgType._CloseConnection:
		{
		    throw new org.omg.CORBA.TRANSIENT();
		}

		case org.omg.GIOP.MsgType._MessageError:
		{
		    addMessageError();
		    throw new org.omg.CORBA.COMM_FAILURE("", 21,
			org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		}

		default:
		{
		    // Should never get here
		    throw new InternalError();
		}
	    }
	}
	else
	{
	    addMessageError();
	    throw new org.omg.CORBA.COMM_FAILURE("", 18,
		org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
	}
    }


    /**
     * Removes and returns the first reply for reqId and sets its status; returns null when none
     * has arrived yet.
     */
    protected final InputStream
    findReply(int reqId, org.omg.GIOP.ReplyStatusTypeHolder status)
    {
	for(int j = 0; j < replyVec_.size(); j ++)
	{
	    if(((Reply)replyVec_.elementAt(j)).reqId == reqId)
	    {
		status.value = ((Reply)replyVec_.elementAt(j)).status;
		InputStream in = ((Reply)replyVec_.elementAt(j)).in;
		replyVec_.removeElementAt(j);
		return in;
	    }
	}

	return null;
    }


    protected final boolean
    checkReply(int reqId)
    {
	for(int j = 0; j < replyVec_.size(); j ++)
	{
	    if(((Reply)replyVec_.elementAt(j)).reqId == reqId)
	    {
		return true;
	    }
	}

	return false;
    }


    GIOPClientWorker(GIOPClient client, Transport transport)
    {
	client_ = client;
	transport_ = transport;
    }


    protected void 
    finalize()
        throws Throwable
    {
        super.finalize();
    }


    /**
     * Gives up on all remaining buffers as soon as a send makes no progress; send errors are
     * ignored so that close always runs.
     */
    void
    _destroy()
    {
        //
        // Flush all messages which are buffered in the worker,
        // but not yet sent through the network.
        //
	for(int j = 0; j < outVec_.size(); j ++)
	{
	    Buffer b = (Buffer)outVec_.elementAt(j);

            while(!b.is_full())
            {
                int oldPos = b.pos();

                try
                {
		    transport_.send(b, false);
                }
                catch(org.omg.CORBA.SystemException ex)
                {
                    // Ignore
                }

                if(b.pos() == oldPos) // Connection dead
                {
                    j = outVec_.size();
                    break;
                }
            }
	}
	
        //
        // Close transport
        //
        transport_.close();
    }


    final Transport
    transport()
    {
        return transport_;
    }


    /**
     * Ids are unique across all workers, because the counter is static and read under the class
     * lock.
     */
    static synchronized int getRequestId()
    {
	return nextRequestId_ ++;
    }


    /**
     * Called after a timeout, so that a late reply is dropped in execute instead of staying in
     * replyVec_.
     */
    static synchronized void discardRequest(int id)
    {
	discReqIdVec_.addElement(new Integer(id));
    }


    abstract InputStream
    sendReceiveTimeout(int reqId,
		       OutputStream out,
		       org.omg.GIOP.ReplyStatusTypeHolder status,
		       int timeout);

    abstract InputStream
    receiveTimeout(int reqId,
		   org.omg.GIOP.ReplyStatusTypeHolder status,
		   int timeout);

    abstract void
    sendNonBlocking(OutputStream out);


    protected static int nextRequestId_ = 0;
    protected static java.util.Vector discReqIdVec_ =
	new java.util.Vector();
	
    protected GIOPClient client_;
    protected Transport transport_;
    /**
     * Buffers not yet fully written, oldest first.
     */
    protected java.util.Vector outVec_ = new java.util.Vector();
    /**
     * Replies received but not yet claimed by their caller.
     */
    protected java.util.Vector replyVec_ = new java.util.Vector();

    /**
     * The incoming message being assembled; it is null between messages.
     */
    protected Buffer buf_;

    /**
     * Header of the current message, set by extractHeader and read by execute.
     */
    protected org.omg.GIOP.MessageHeader hdr_;
}
