/*
 * Reads and writes a LocateReply header as two ulongs, the request id then the status.
 */
package org.omg.GIOP;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class LocateReplyHeaderHelper
{
    public static LocateReplyHeader read(InputStream in)
    {
        LocateReplyHeader header = new LocateReplyHeader();
        header.request_id = in.read_ulong();
        // A status outside 0..2 raises BAD_PARAM from from_int.
        header.locate_status = LocateStatusType.from_int(in.read_ulong());
        return header;
    }

    public static void write(OutputStream out, LocateReplyHeader header)
    {
        out.write_ulong(header.request_id);
        out.write_ulong(header.locate_status.value());
    }
}
