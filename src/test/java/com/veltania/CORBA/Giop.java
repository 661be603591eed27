package com.veltania.CORBA;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.function.Consumer;

import org.omg.GIOP.MessageHeader;
import org.omg.GIOP.MessageHeaderHelper;
import org.omg.GIOP.ReplyHeader;
import org.omg.GIOP.ReplyStatusType;
import org.omg.GIOP.RequestHeaderHelper;

/**
 * A raw GIOP peer's messages, for what nothing in the project sends.
 */
final class Giop
{
    // Sends a big-endian GIOP 1.0 message of the type, its body written by body
    static void send(Socket socket, int type, Consumer<OutputStream> body)
        throws Exception
    {
        socket.getOutputStream().write(message(type, body));
    }

    // A big-endian GIOP 1.0 message of the type, its body written by body
    static byte[] message(int type, Consumer<OutputStream> body)
    {
        // The first 12 bytes are left for the header, because the header holds the body's size,
        // which is only known once the body is written.
        OutputStream out = new OutputStream(64);
        out.count_ = 12;
        body.accept(out);
        int count = out.count_;
        MessageHeader header = new MessageHeader();
        header.magic = "GIOP".toCharArray();
        header.version = new org.omg.GIOP.Version((byte)1, (byte)0);
        header.message_type = (byte)type;
        // For a 20-byte body, count is 32 and message_size is 20.
        header.message_size = count - 12;
        // Rewinds to write the header over the reserved bytes. count keeps the real end of the
        // message.
        out.count_ = 0;
        MessageHeaderHelper.write(out, header);
        return java.util.Arrays.copyOf(out.buf_, count);
    }

    // The next message; the stream is at its type octet, then its size and body
    static InputStream receive(Socket socket)
        throws Exception
    {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] data = new byte[12];
        in.readFully(data);
        // The size is read at offset 8 of the header, and the buffer grows to hold the header plus
        // that many body bytes.
        data = java.util.Arrays.copyOf(data, 12 + new InputStream(data, 12, 8, false).read_ulong());
        in.readFully(data, 12, data.length - 12);
        return new InputStream(data, data.length, 7, false);
    }

    // The header of a reply with status to the request that receive gave
    static ReplyHeader reply(InputStream request, ReplyStatusType status)
    {
        // Skips the type octet and the size so that the stream is at the request header.
        request.read_octet();
        request.read_ulong();
        ReplyHeader reply = new ReplyHeader();
        reply.service_context = new org.omg.IOP.ServiceContext[0];
        reply.request_id = RequestHeaderHelper.read(request).request_id;
        reply.reply_status = status;
        return reply;
    }

    // A reference to the raw peer listening on port
    static org.omg.CORBA.Object reference(ORB orb, int port)
    {
        OutputStream out = new OutputStream(64);
        // The profile body is an encapsulation that names localhost, the port and a one-byte
        // object key.
        out.write_octet_array(new byte[] { 0, 1, 0 }, 0, 3);
        out.write_string("localhost");
        // A port above 32767 turns into a negative short but keeps the same 16 bits, for example
        // 50000 becomes -15536.
        out.write_ushort((short)port);
        org.omg.CORBA.OctetSeqHelper.write(out, new byte[] { 'p' });
        return orb._OB_object(new org.omg.IOP.IOR("IDL:Test:1.0", new org.omg.IOP.TaggedProfile[] {
            new org.omg.IOP.TaggedProfile(0, java.util.Arrays.copyOf(out.buf_, out.count_)) }));
    }
}
