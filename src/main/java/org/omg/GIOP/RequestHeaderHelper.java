/*
 * Reads and writes a Request header in wire order: service contexts, request id, the response
 * flag, three reserved octets, the object key, the operation name and the requesting principal.
 */
package org.omg.GIOP;

import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.ServiceContextListHelper;

public final class RequestHeaderHelper
{
    public static RequestHeader read(InputStream in)
    {
        RequestHeader header = new RequestHeader();
        header.service_context = ServiceContextListHelper.read(in);
        header.request_id = in.read_ulong();
        header.response_expected = in.read_boolean();
        // The reserved field is a fixed three octets with no length ahead of it, unlike the object
        // key read next.
        header.reserved = new byte[3];
        in.read_octet_array(header.reserved, 0, 3);
        header.object_key = OctetSeqHelper.read(in);
        header.operation = in.read_string();
        header.requesting_principal = in.read_Principal();
        return header;
    }

    public static void write(OutputStream out, RequestHeader header)
    {
        ServiceContextListHelper.write(out, header.service_context);
        out.write_ulong(header.request_id);
        out.write_boolean(header.response_expected);
        // Writing copies exactly three octets from reserved, so the array must hold at least
        // three.
        out.write_octet_array(header.reserved, 0, 3);
        OctetSeqHelper.write(out, header.object_key);
        out.write_string(header.operation);
        out.write_Principal(header.requesting_principal);
    }
}
