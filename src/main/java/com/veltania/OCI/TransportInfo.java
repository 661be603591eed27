package com.veltania.OCI;

/**
 * Describes a transport. The IIOP transport returns itself as this info.
 */
public interface TransportInfo
{
    // The acceptor that accepted the transport, null on a client
    AcceptorInfo acceptor_info();
}
