/*
 * Decoded GIOP Request header; the fields are declared in the order RequestHeaderHelper reads and
 * writes them.
 */
package org.omg.GIOP;

public final class RequestHeader
{
    public org.omg.IOP.ServiceContext[] service_context;
    public int request_id;
    public boolean response_expected;
    public byte[] reserved;
    public byte[] object_key;
    public String operation;
    public org.omg.CORBA.Principal requesting_principal;
}
