/*
 * Handles one server-side connection. It checks and decodes the 12-byte GIOP header, executes each
 * incoming message, and dispatches requests to the BOA. Outgoing messages are queued in outVec_
 * through add, which subclasses override to deliver them. Replies reserve the header bytes,
 * marshal the body, and then rewind to write the header with the final size. _destroy flushes
 * queued output as far as the transport allows and closes it.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Buffer;
import com.veltania.OCI.IIOP.AcceptorInfo;
import com.veltania.OCI.IIOP.AcceptorInfoHelper;
import com.veltania.OCI.Transport;
import com.veltania.OCI.TransportInfo;
import com.veltania.OCI.impl.Current;

import java.util.Vector;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_OPERATIONHelper;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJECT_NOT_EXISTHelper;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.GIOP.LocateReplyHeader;
import org.omg.GIOP.LocateReplyHeaderHelper;
import org.omg.GIOP.LocateRequestHeader;
import org.omg.GIOP.LocateRequestHeaderHelper;
import org.omg.GIOP.LocateStatusType;
import org.omg.GIOP.MessageHeader;
import org.omg.GIOP.MessageHeaderHelper;
import org.omg.GIOP.MsgType;
import org.omg.GIOP.ReplyHeader;
import org.omg.GIOP.ReplyHeaderHelper;
import org.omg.GIOP.ReplyStatusType;
import org.omg.GIOP.RequestHeader;
import org.omg.GIOP.RequestHeaderHelper;
import org.omg.IOP.ServiceContext;

abstract class
GIOPServerWorker
{

    /**
     * Appends the operation name and the acceptor's host and port, or "not iiop" for other
     * transports, before passing the message on as a warning.
     */
    private void displayWarning(String message, String operation, 
                                TransportInfo info)
    {
        message += "\noperation name=\"" + operation + "\" acceptor=";
        AcceptorInfo acceptor = AcceptorInfoHelper.narrow(info.acceptor_info());
        if(acceptor != null)
        {
            String host = acceptor.host();
            short port = acceptor.port();
            // The port is an unsigned 16-bit value held in a short
            int port_int = port;
            // Negative shorts map back to their unsigned value: -1 becomes 65535 - 1 + 1 = 65535,
            // and -32768 becomes 32768.
            if(port < 0)
                port_int = 65535 + port + 1;
            message += host + ":" + port_int;
        } else
            message += "not iiop";
        MessageViewer.instance().warning(message);
    }

    /**
     * Queues a header-only MessageError: a 12-byte GIOP 1.0 header with flag 0 and a message size
     * of 0.
     */
    protected final void addMessageError()
    {
        OutputStream bufOut = new OutputStream(12);
        MessageHeader hdr = new MessageHeader();
        hdr.magic = new char[4];
        hdr.magic[0] = 'G';
        hdr.magic[1] = 'I';
        hdr.magic[2] = 'O';
        hdr.magic[3] = 'P';
        hdr.version = new org.omg.GIOP.Version((byte)1, (byte)0);
        hdr.flag = (byte)0;
        hdr.message_type = MsgType._MessageError;
        hdr.message_size = 0;
        MessageHeaderHelper.write(bufOut, hdr);
        Buffer buf = new Buffer();
        buf.data(bufOut.buf_, bufOut.count_);
        add(buf);
    }

    /**
     * Queues a header-only CloseConnection with the same 12-byte GIOP 1.0 layout.
     */
    protected final void addCloseConnection()
    {
        OutputStream bufOut = new OutputStream(12);
        MessageHeader hdr = new MessageHeader();
        hdr.magic = new char[4];
        hdr.magic[0] = 'G';
        hdr.magic[1] = 'I';
        hdr.magic[2] = 'O';
        hdr.magic[3] = 'P';
        hdr.version = new org.omg.GIOP.Version((byte)1, (byte)0);
        hdr.flag = (byte)0;
        hdr.message_type = MsgType._CloseConnection;
        hdr.message_size = 0;
        MessageHeaderHelper.write(bufOut, hdr);
        Buffer buf = new Buffer();
        buf.data(bufOut.buf_, bufOut.count_);
        add(buf);
    }

    protected final void setupBuffer()
    {
        // Twelve bytes is the GIOP header, so the first receive fills exactly the header.
        buf_ = new Buffer(12);
    }

    protected final void extractHeader()
    {
        byte data[] = buf_.data();
        // A bad magic value queues a MessageError for the peer and fails the connection.
        if(data[0] != 'G' || 
			data[1] != 'I' || 
			data[2] != 'O' || 
			data[3] != 'P')
        {
            addMessageError();
            throw new COMM_FAILURE("", 17,
								   CompletionStatus.COMPLETED_NO);
        }
        // The first read is made only to get the flag, since bit 0 of the flag selects the byte
        // order for the rest of the header.
        InputStream hdrIn = new InputStream(data, 12, 0, false);
        hdr_ = MessageHeaderHelper.read(hdrIn);
        if(hdrIn.pos_ != 12)
        {
            throw new InternalError();
        }
        // Re-read the header with the byte order given by its flag
        boolean swap = (hdr_.flag & 1) != 0;
        hdrIn = new InputStream(data, 12, 0, swap);
        hdr_ = MessageHeaderHelper.read(hdrIn);
        if(hdrIn.pos_ != 12)
        {
            throw new InternalError();
        }
        // The upper bound keeps 12 + message_size within int range; for example, a size of
        // Integer.MAX_VALUE - 11 would wrap to a negative length.
        if(hdr_.message_size < 0 || 
			hdr_.message_size > Integer.MAX_VALUE - 12)
        {
            addMessageError();
            throw new COMM_FAILURE("", 17,
								   CompletionStatus.COMPLETED_NO);
        }
        // After this call buf_ is full only when message_size is 0, so callers read the body only
        // when the buffer is not yet full.
        buf_.realloc(12 + hdr_.message_size);
    }

    protected void add(Buffer out)
    {
        outVec_.addElement(out);
    } 


    /**
     * Wraps the whole message in a stream positioned just past the header, using the byte order
     * from the flag. buf_ is cleared so the next read starts with a fresh header buffer.
     */
    protected final void execute()
    {
        boolean swap = (hdr_.flag & 1) != 0;
        MsgType type = MsgType.from_int(hdr_.message_type);
        InputStream in = 
			new InputStream(buf_.data(), buf_.length(), 12, swap);
        buf_ = null;
        // The range 0 to 6 covers the seven GIOP 1.0 message types; anything else gets a
        // MessageError and fails the connection.
        if(type.value() < 0 || type.value() > 6)
        {
            addMessageError();
            throw new COMM_FAILURE("", 18,
								   CompletionStatus.COMPLETED_NO);
        }
        switch(type.value())
        {
        case MsgType._Request:
            dispatchRequest(in);
            break;

        case MsgType._LocateRequest:
            // The locate reply header is written once just to reserve its space. After the object
            // lookup it is rewritten with the final status at the same size, since it holds only a
            // request id and an enum.
            LocateRequestHeader locRequest 
				= LocateRequestHeaderHelper.read(in);
            LocateReplyHeader locReply = new LocateReplyHeader();
            locReply.request_id = locRequest.request_id;
            locReply.locate_status = LocateStatusType.OBJECT_HERE;
            OutputStream out = new OutputStream(1024);
            out.count_ = 12;
            LocateReplyHeaderHelper.write(out, locReply);
            if(boa_._OB_find(locRequest.object_key) == null)
                locReply.locate_status = LocateStatusType.UNKNOWN_OBJECT;
            MessageHeader replyHdr = new MessageHeader();
            replyHdr.magic = new char[4];
            replyHdr.magic[0] = 'G';
            replyHdr.magic[1] = 'I';
            replyHdr.magic[2] = 'O';
            replyHdr.magic[3] = 'P';
            replyHdr.version = new org.omg.GIOP.Version((byte)1, (byte)0);
            replyHdr.flag = (byte)0;
            replyHdr.message_type = MsgType._LocateReply;
            replyHdr.message_size = out.count_ - 12;
            // Saves the body end, rewinds to 0 to write the real header and locate reply header,
            // then restores the end so the whole message is copied.
            int count = out.count_;
            out.count_ = 0;
            MessageHeaderHelper.write(out, replyHdr);
            LocateReplyHeaderHelper.write(out, locReply);
            out.count_ = count;
            Buffer buf = new Buffer();
            buf.data(out.buf_, out.count_);
            add(buf);
            break;

        // A client must never send these types to a server, so receiving one is a protocol error.
        case MsgType._Reply:
        case MsgType._LocateReply:
        case MsgType._CloseConnection:
            addMessageError();
            throw new COMM_FAILURE("", 19,
								   CompletionStatus.COMPLETED_NO);

        case MsgType._MessageError:
            addMessageError();
            throw new COMM_FAILURE("", 21,
								   CompletionStatus.COMPLETED_NO);

        // Cancel requests need no action here.
        case MsgType._CancelRequest:
            break;

        default:
            throw new InternalError();
        }
    }

    /**
     * The thread is renamed after the request id while dispatching and restored in finally. When a
     * response is expected, the reply header is first written with NO_EXCEPTION to reserve space,
     * and the body is marshalled by dispatch or by an exception handler. The header is then
     * rewritten with the final status; its size stays the same because the service context is
     * empty and every status is an enum.
     */
    protected void dispatchRequest(InputStream in)
    {
        final RequestHeader request 
			= RequestHeaderHelper.read(in);
        Thread current = Thread.currentThread();
        String savedThreadName = current.getName();
        current.setName("ORBACUS:Request-" + request.request_id);
        TransportInfo info = transport_.get_info();
        try
        {
            if(request.response_expected)
            {
                ReplyHeader reply = new ReplyHeader();
                reply.service_context = new ServiceContext[0];
                reply.request_id = request.request_id;
                reply.reply_status = 
					ReplyStatusType.NO_EXCEPTION;
                OutputStream out = new OutputStream(1024);
                out.count_ = 12;
                ReplyHeaderHelper.write(out, reply);
                try
                {
                    // The connection's transport info is installed in Current while the servant
                    // runs and restored in finally, even when dispatch throws.
                    Current ociCurrent = Current._OB_impl();
                    TransportInfo savedInfo 
						= ociCurrent._OB_setOCITransportInfo(info);
                    DispatchStatus status;
                    try
                    {
                        in.fullORB_ = boa_._OB_orb();
                        out.fullORB_ = boa_._OB_orb();
                        status = boa_._OB_dispatch(request.object_key,
												   request.operation, 
												   in, out);
                    }
                    finally
                    {
                        ociCurrent._OB_setOCITransportInfo(savedInfo);
                    }
                    switch(status.value())
                    {
                    case DispatchStatus._Done:
                        break;

                    case DispatchStatus._UserException:
                        reply.reply_status = 
							ReplyStatusType.USER_EXCEPTION;
                        break;

                    case DispatchStatus._NoSuchObject:
                        OBJECT_NOT_EXISTHelper.write(out, 
													 new OBJECT_NOT_EXIST());
                        reply.reply_status = 
							ReplyStatusType.SYSTEM_EXCEPTION;
                        break;

                    case DispatchStatus._NoSuchOperation:
                        BAD_OPERATIONHelper.write(out, 
												  new BAD_OPERATION());
                        reply.reply_status = 
							ReplyStatusType.SYSTEM_EXCEPTION;
                        break;

                    default:
                        throw new InternalError();
                    }
                }
                catch(SystemException ex)
                {
                    // CORBA system exceptions from dispatch are marshalled into the body as a
                    // system exception reply.
                    Util.marshalSystemException(out, ex);
                    reply.reply_status = 
						ReplyStatusType.SYSTEM_EXCEPTION;
                } 
                catch(Throwable ex)
                {
                    // Any other throwable is printed and reported as a warning, and the client
                    // receives UNKNOWN.
                    ex.printStackTrace();
                    displayWarning(
						"Servant method raised a non-CORBA exception\nClient receives this exception as CORBA::UNKNOWN", 
						request.operation, info);
                    Util.marshalSystemException(
						out, new UNKNOWN());
                    reply.reply_status =
						ReplyStatusType.SYSTEM_EXCEPTION;
                }
                MessageHeader replyHdr = new MessageHeader();
                replyHdr.magic = new char[4];
                replyHdr.magic[0] = 'G';
                replyHdr.magic[1] = 'I';
                replyHdr.magic[2] = 'O';
                replyHdr.magic[3] = 'P';
                replyHdr.version = new org.omg.GIOP.Version((byte)1, (byte)0);
                replyHdr.flag = (byte)0;
                replyHdr.message_type = MsgType._Reply;
                replyHdr.message_size = out.count_ - 12;
                int count = out.count_;
                out.count_ = 0;
                MessageHeaderHelper.write(out, replyHdr);
                ReplyHeaderHelper.write(out, reply);
                out.count_ = count;
                Buffer buf = new Buffer();
                buf.data(out.buf_, out.count_);
                add(buf);
            } else
            {
                // For oneway requests no reply is queued; system exceptions are dropped, and
                // non-CORBA ones are only printed and reported.
                try
                {
                    Current ociCurrent = Current._OB_impl();
                    TransportInfo savedInfo 
						= ociCurrent._OB_setOCITransportInfo(info);
                    try
                    {
                        in.fullORB_ = boa_._OB_orb();
                        boa_._OB_dispatch(request.object_key,
										  request.operation, 
										  in, null);
                    }
                    finally
                    {
                        ociCurrent._OB_setOCITransportInfo(savedInfo);
                    }
                }
                catch(SystemException ex) { }
                catch(Throwable ex)
                {
                    ex.printStackTrace();
                    displayWarning(
						"Servant method raised a non-CORBA exception", 
						request.operation, info);
                }
            }
        }
        finally
        {
            current.setName(savedThreadName);
        }
    }

    protected void finalize()
        throws Throwable
    {
        super.finalize();
    }

    /**
     * Tries a non-blocking send of each queued buffer until it is full. Send errors are ignored.
     * When a send makes no progress, flushing stops for all remaining buffers, and the transport
     * is closed in either case.
     */
    void _destroy()
    {
        for(int i = 0; i < outVec_.size(); i++)
        {
            Buffer out = (Buffer)outVec_.elementAt(i);
            while(!out.is_full())
            {
                int oldPos = out.pos();
                try
                {
                    transport_.send(out, false);
                }
				// ignore
                catch(SystemException ex) { }
                if(out.pos() == oldPos)
                {
                    // Setting i to the size also ends the outer loop.
                    i = outVec_.size();
                    break;
                }
            }
        }
        transport_.close();
    }

    GIOPServerWorker(BOA boa, GIOPServerStarter starter, Transport transport)
    {
        outVec_ = new Vector();
        boa_ = boa;
        starter_ = starter;
        transport_ = transport;
    }

    private BOA boa_;
    protected GIOPServerStarter starter_;
    protected Transport transport_;
    /**
     * Outgoing messages in queue order.
     */
    protected Vector outVec_;
    /**
     * The message being read; null between messages.
     */
    protected Buffer buf_;
    /**
     * Header of the current message, used by execute for its type and byte order.
     */
    protected MessageHeader hdr_;
}
