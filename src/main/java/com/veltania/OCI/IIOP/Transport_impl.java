/*
 * Moves Buffer octets over a connected TCP socket. Every public send and receive method ends in
 * send or read, which work on the range from the buffer's position to its length and advance the
 * position by what moved, so a caller can resume a partial transfer. I/O errors become
 * COMM_FAILURE with COMPLETED_MAYBE, and the same object answers get_info and reports the acceptor
 * given at construction.
 */
package com.veltania.OCI.IIOP;

import com.veltania.OCI.Buffer;
import com.veltania.OCI.Transport;
import com.veltania.OCI.TransportInfo;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

/**
 * IIOP transport over a TCP socket; it is its own transport info.
 **/
final class Transport_impl implements Transport, TransportInfo
{
    Transport_impl(Socket socket, Acceptor_impl acceptor)
    {
        socket_ = socket;
        acceptor_ = acceptor;
    }

    private static COMM_FAILURE commFailure(IOException ex)
    {
        return new COMM_FAILURE(String.valueOf(ex.getMessage()), 0,
                                CompletionStatus.COMPLETED_MAYBE);
    }

    //
    // Reads into buf: until it is full when block is set, else what has
    // arrived. Returns false at the end of the stream.
    //
    private boolean read(Buffer buf, boolean block)
        throws IOException
    {
        java.io.InputStream in = socket_.getInputStream();
        while(!buf.is_full())
        {
            // In non-blocking mode the request is capped by available(): with pos 4 of length 12
            // and 3 octets waiting, 3 are read and the loop ends with the buffer not full.
            int len = buf.length() - buf.pos();
            if(!block)
            {
                len = Math.min(len, in.available());
                if(len == 0)
                    break;
            }
            // A read may return fewer octets than asked, so the loop advances by n and goes on
            // until the buffer is full.
            int n = in.read(buf.data(), buf.pos(), len);
            if(n < 0)
                return false;
            buf.advance(n);
        }
        return true;
    }

    public void send(Buffer buf, boolean block)
    {
        try
        {
            // The write returns only when every remaining octet is written, so block is ignored
            // and the position can move straight to the length.
            socket_.getOutputStream().write(buf.data(), buf.pos(),
                                            buf.length() - buf.pos());
            buf.advance(buf.length() - buf.pos());
        }
        catch(IOException ex)
        {
            throw commFailure(ex);
        }
    }

    public void send_timeout(Buffer buf, int timeout)
    {
        // The timeout is not applied; this is a full blocking send.
        send(buf, true);
    }

    public boolean send_detect(Buffer buf, boolean block)
    {
        try
        {
            send(buf, block);
            return true;
        }
        catch(COMM_FAILURE ex)
        {
            return false;
        }
    }

    public void receive(Buffer buf, boolean block)
    {
        if(!receive_detect(buf, block))
            throw new COMM_FAILURE("connection closed", 0,
                                   CompletionStatus.COMPLETED_MAYBE);
    }

    public void receive_timeout(Buffer buf, int timeout)
    {
        try
        {
            if(timeout == 0)
            {
                receive(buf, false);
                return;
            }
            // The limit applies to each read call, so octets trickling in can stretch the whole
            // receive past timeout.
            socket_.setSoTimeout(timeout);
            try
            {
                if(!read(buf, true))
                    throw new COMM_FAILURE("connection closed", 0,
                                           CompletionStatus.COMPLETED_MAYBE);
            }
            catch(SocketTimeoutException ex)
            {
                // Return with what arrived in time
            }
            finally
            {
                // Reset so later blocking reads on this socket wait without limit again.
                socket_.setSoTimeout(0);
            }
        }
        catch(IOException ex)
        {
            throw commFailure(ex);
        }
    }

    public boolean receive_detect(Buffer buf, boolean block)
    {
        try
        {
            return read(buf, block);
        }
        catch(IOException ex)
        {
            throw commFailure(ex);
        }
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

    public void shutdown()
    {
        try
        {
            socket_.shutdownInput();
        }
        catch(IOException ex)
        {
            // Ignore, the socket is closed already
        }
    }

    public TransportInfo get_info()
    {
        return this;
    }

    public com.veltania.OCI.AcceptorInfo acceptor_info()
    {
        // Null when the transport was built by a connector, which passes no acceptor.
        return acceptor_;
    }

    private Socket socket_;
    private Acceptor_impl acceptor_;
}
