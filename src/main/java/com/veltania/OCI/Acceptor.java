package com.veltania.OCI;

/**
 * Accepts the connections of one endpoint.
 **/
public interface Acceptor
{
    /**
     * Must run before accept.
     */
    void listen();

    // Blocks; raises a SystemException once shut down
    Transport accept();

    void shutdown();

    void close();
}
