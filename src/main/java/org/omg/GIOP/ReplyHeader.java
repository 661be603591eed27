/*
 * Decoded GIOP Reply header: service contexts, request id and reply status.
 */
package org.omg.GIOP;

public final class ReplyHeader
{
    public org.omg.IOP.ServiceContext[] service_context;
    public int request_id;
    public ReplyStatusType reply_status;
}
