/*
 * Reads and writes the 12-octet GIOP message header field by field in wire order: four magic
 * characters, two version octets, the flag, the message type and a ulong size.
 */
package org.omg.GIOP;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class MessageHeaderHelper
{
    public static MessageHeader read(InputStream in)
    {
        MessageHeader header = new MessageHeader();
        header.magic = new char[4];
        in.read_char_array(header.magic, 0, 4);
        // Java evaluates arguments left to right, so the major octet is read before the minor.
        header.version = new Version(in.read_octet(), in.read_octet());
        header.flag = in.read_octet();
        header.message_type = in.read_octet();
        // The size arrives as a signed int, so values above 2147483647 read as negative.
        header.message_size = in.read_ulong();
        return header;
    }

    public static void write(OutputStream out, MessageHeader header)
    {
        out.write_char_array(header.magic, 0, 4);
        out.write_octet(header.version.major);
        out.write_octet(header.version.minor);
        out.write_octet(header.flag);
        out.write_octet(header.message_type);
        out.write_ulong(header.message_size);
    }
}
