package com.veltania.OCI;

/**
 * Opens the connections to one endpoint.
 **/
public interface Connector
{
    /**
     * Unlike connect_timeout, no time limit is given.
     */
    Transport connect();

    // null when no connection is made within timeout milliseconds
    Transport connect_timeout(int timeout);

    // The object key of the IOR's profile for this endpoint, else an empty array
    byte[] is_usable(org.omg.IOP.IOR ior);
}
