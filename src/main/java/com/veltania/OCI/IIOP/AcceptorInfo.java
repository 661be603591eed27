/*
 * Exposes the host and port that an IIOP acceptor listens on.
 */
package com.veltania.OCI.IIOP;

public interface AcceptorInfo extends com.veltania.OCI.AcceptorInfo
{
    String host();

    short port();
}
