package com.veltania.OCI;

/**
 * A connection: each call moves the octets of a Buffer from its position up to its
 * length. A broken connection raises COMM_FAILURE.
 **/
public interface Transport
{
    void send(Buffer buf, boolean block);

    void send_timeout(Buffer buf, int timeout);

    // false when the peer has closed the connection
    boolean send_detect(Buffer buf, boolean block);

    /**
     * Unlike receive_detect, the end of the stream raises COMM_FAILURE here.
     */
    void receive(Buffer buf, boolean block);

    // Returns with what arrived within timeout milliseconds; 0 does not wait
    void receive_timeout(Buffer buf, int timeout);

    // false at the end of the stream
    boolean receive_detect(Buffer buf, boolean block);

    /**
     * Releases the connection; later calls raise COMM_FAILURE.
     */
    void close();

    // Unblocks a receiving thread; pending output can still be sent
    void shutdown();

    TransportInfo get_info();
}
