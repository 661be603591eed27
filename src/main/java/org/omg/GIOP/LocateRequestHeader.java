/*
 * Decoded GIOP LocateRequest header: the request id and the object key asked about.
 */
package org.omg.GIOP;

public final class LocateRequestHeader
{
    public int request_id;
    public byte[] object_key;
}
