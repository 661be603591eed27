package com.veltania.OCI.IIOP;

public final class AcceptorInfoHelper
{
    // null when the info is not an IIOP one
    public static AcceptorInfo narrow(com.veltania.OCI.AcceptorInfo info)
    {
        // Acceptor_impl is itself its info, so an IIOP acceptor narrows to itself.
        if(info instanceof AcceptorInfo)
            return (AcceptorInfo)info;
        return null;
    }
}
