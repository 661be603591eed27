/*
 * Decoded GIOP LocateReply header: the request it answers and the located status.
 */
package org.omg.GIOP;

public final class LocateReplyHeader
{
    public int request_id;
    public LocateStatusType locate_status;
}
