/*
 * Reads and writes a LocateRequest header: the request id as a ulong, then the object key.
 */
package org.omg.GIOP;

import org.omg.CORBA.OctetSeqHelper;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class LocateRequestHeaderHelper
{
    public static LocateRequestHeader read(InputStream in)
    {
        LocateRequestHeader header = new LocateRequestHeader();
        header.request_id = in.read_ulong();
        // The key goes through OctetSeqHelper, as an octet sequence whose length precedes its
        // octets.
        header.object_key = OctetSeqHelper.read(in);
        return header;
    }

    public static void write(OutputStream out, LocateRequestHeader header)
    {
        out.write_ulong(header.request_id);
        OctetSeqHelper.write(out, header.object_key);
    }
}
