/*
 * Listens for IIOP connections on one host and port through a ServerSocket, and also acts as its
 * own AcceptorInfo. listen must run first: it binds the socket and replaces port 0 with the port
 * the system assigned. accept blocks until a client connects and wraps each socket in a
 * Transport_impl tied to this acceptor. Every IOException becomes a COMM_FAILURE with
 * COMPLETED_NO. Closing the socket makes a blocked accept fail in the same way.
 */
package com.veltania.OCI.IIOP;

import com.veltania.OCI.Acceptor;
import com.veltania.OCI.Transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * Accepts IIOP connections on a host and port (0: a free port, known once
 * listening); it is its own acceptor info.
 **/
public final class Acceptor_impl implements Acceptor, AcceptorInfo
{
    public Acceptor_impl(String host, int port)
    {
        host_ = host;
        port_ = port;
    }

    public void listen()
    {
        try
        {
            // The backlog is 50 pending connections. The host is resolved by
            // InetAddress.getByName, and port 0 asks for any free port.
            socket_ = new ServerSocket(port_, 50, InetAddress.getByName(host_));
            // Records the bound port, so port() reports the real one even when 0 was asked for.
            port_ = socket_.getLocalPort();
        }
        catch(IOException ex)
        {
            // String.valueOf turns a null exception message into the text "null".
            throw new COMM_FAILURE(String.valueOf(ex.getMessage()), 0,
                                   CompletionStatus.COMPLETED_NO);
        }
    }

    public Transport accept()
    {
        try
        {
            return new Transport_impl(socket_.accept(), this);
        }
        catch(IOException ex)
        {
            throw new COMM_FAILURE(String.valueOf(ex.getMessage()), 0,
                                   CompletionStatus.COMPLETED_NO);
        }
    }

    public void shutdown()
    {
        // Shutting down is the same as closing the socket.
        close();
    }

    public void close()
    {
        try
        {
            socket_.close();
        }
        catch(IOException ex)
        {
            // Ignore
        }
    }

    public String host()
    {
        return host_;
    }

    public short port()
    {
        // Ports above 32767 come out negative: 40000 is returned as -25536, which is the same 16
        // bits as an unsigned short.
        return (short)port_;
    }

    private String host_;
    private int port_;
    private ServerSocket socket_;
}
