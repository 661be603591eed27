/*
 * Reads and writes a Reply header in wire order: the service context list, the request id as a
 * ulong, then the status as a ulong.
 */
package org.omg.GIOP;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.ServiceContextListHelper;

public final class ReplyHeaderHelper
{
    public static ReplyHeader read(InputStream in)
    {
        ReplyHeader header = new ReplyHeader();
        header.service_context = ServiceContextListHelper.read(in);
        header.request_id = in.read_ulong();
        // A status above 3 or below 0 raises BAD_PARAM, so a malformed reply fails here.
        header.reply_status = ReplyStatusType.from_int(in.read_ulong());
        return header;
    }

    public static void write(OutputStream out, ReplyHeader header)
    {
        ServiceContextListHelper.write(out, header.service_context);
        out.write_ulong(header.request_id);
        out.write_ulong(header.reply_status.value());
    }
}
