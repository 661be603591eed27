/*
 * Turns an object reference into a TCP endpoint and opens sockets to it. _OB_create keeps the host
 * and port of the first IIOP profile; connect and connect_timeout open a socket there and wrap it
 * in a Transport_impl with no acceptor; is_usable scans another reference for a profile naming the
 * same host and port. Both scans use profileBody, which leaves the stream at the host string.
 */
package com.veltania.OCI.IIOP;

import com.veltania.CORBA.InputStream;
import com.veltania.OCI.Connector;
import com.veltania.OCI.Transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.IOP.IOR;
import org.omg.IOP.TAG_INTERNET_IOP;
import org.omg.IOP.TaggedProfile;

/**
 * Connects to the host and port of an IIOP profile.
 **/
public final class Connector_impl implements Connector
{
    public Connector_impl(String host, int port)
    {
        host_ = host;
        port_ = port;
    }

    //
    // A connector for the first IIOP profile of the IOR, null if it has none
    //
    public static Connector_impl _OB_create(IOR ior)
    {
        for(int i = 0; i < ior.profiles.length; i++)
        {
            InputStream in = profileBody(ior.profiles[i]);
            // The port is read as a signed short, and the mask brings it into 0..65535: octets ff
            // ff give -1 unmasked and 65535 masked.
            if(in != null)
                return new Connector_impl(in.read_string(),
                                          in.read_ushort() & 0xffff);
        }
        return null;
    }

    //
    // The profile body after its version, or null when it is not IIOP
    //
    private static InputStream profileBody(TaggedProfile profile)
    {
        byte[] data = profile.profile_data;
        if(profile.tag != TAG_INTERNET_IOP.value || data.length == 0)
            return null;
        // The body begins with a byte-order octet, so reading starts at position 1, and a nonzero
        // first octet selects little-endian; the empty check keeps data[0] in range.
        InputStream in = new InputStream(data, data.length, 1, data[0] != 0);
        in.read_octet(); // Version major
        in.read_octet(); // Version minor
        return in;
    }

    private Transport connect(int timeout)
    {
        Socket socket = new Socket();
        try
        {
            // A timeout of 0 waits without limit, which is what connect() uses.
            socket.connect(new InetSocketAddress(host_, port_), timeout);
            return new Transport_impl(socket, null);
        }
        catch(SocketTimeoutException ex)
        {
            // Running out of time yields null instead of an exception; other I/O errors raise
            // COMM_FAILURE with COMPLETED_NO.
            return null;
        }
        catch(IOException ex)
        {
            throw new COMM_FAILURE(String.valueOf(ex.getMessage()), 0,
                                   CompletionStatus.COMPLETED_NO);
        }
    }

    public Transport connect()
    {
        return connect(0);
    }

    public Transport connect_timeout(int timeout)
    {
        return connect(timeout);
    }

    public byte[] is_usable(IOR ior)
    {
        for(int i = 0; i < ior.profiles.length; i++)
        {
            InputStream in = profileBody(ior.profiles[i]);
            // The port is read only when the host matches; on a full match the object key that
            // follows is returned, and an empty array means no profile matched.
            if(in != null && in.read_string().equals(host_) &&
               (in.read_ushort() & 0xffff) == port_)
                return org.omg.CORBA.OctetSeqHelper.read(in);
        }
        return new byte[0];
    }

    private String host_;
    private int port_;
}
