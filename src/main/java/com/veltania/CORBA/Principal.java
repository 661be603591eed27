package com.veltania.CORBA;

/**
 * A requesting principal: its name octets, empty by default.
 **/
public final class Principal extends org.omg.CORBA.Principal
{
    public void name(byte[] name)
    {
        name_ = name;
    }

    public byte[] name()
    {
        return name_;
    }

    /**
     * Empty rather than null, so a new principal writes a zero-length sequence.
     */
    private byte[] name_ = new byte[0];
}
