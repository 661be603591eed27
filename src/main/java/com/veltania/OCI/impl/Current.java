package com.veltania.OCI.impl;

import com.veltania.OCI.TransportInfo;

/**
 * Holds, for each thread, the info of the transport whose request it dispatches.
 **/
public final class Current
{
    /**
     * One shared instance; the stored info differs per thread through the ThreadLocal.
     */
    public static Current _OB_impl()
    {
        return instance_;
    }

    // Returns the info it replaces
    public TransportInfo _OB_setOCITransportInfo(TransportInfo info)
    {
        TransportInfo old = info_.get();
        info_.set(info);
        return old;
    }

    public TransportInfo get_oci_transport_info()
    {
        // Null on a thread that has set no info.
        return info_.get();
    }

    private static final Current instance_ = new Current();
    private final ThreadLocal<TransportInfo> info_ = new ThreadLocal<TransportInfo>();
}
