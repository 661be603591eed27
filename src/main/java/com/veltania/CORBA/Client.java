/*
 * Abstract base for the side that sends the requests of Delegates to one endpoint and returns the
 * replies. Synchronous calls use request, oneway calls expect no reply, and deferred calls fill in
 * a request id that response waits on and poll checks without waiting. Replies come back as
 * InputStreams, with flags for a user exception or a location forward that Delegate._OB_reply
 * interprets.
 */
package com.veltania.CORBA;

import com.veltania.OCI.Connector;
import com.veltania.OCI.Transport;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;

/**
 * Sends the requests of the Delegates to one endpoint and returns the replies.
 **/
abstract class Client
{
    Client(ORB orb)
    {
        orb_ = orb;
    }

    //
    // The offset of the request body, after the headers
    //
    abstract int offset(Delegate delegate, String operation);

    /**
     * Delegate.invoke passes the ORB's timeout and retry as true.
     */
    abstract InputStream request(Delegate delegate, String operation,
                                 OutputStream out,
                                 BooleanHolder hasUserException,
                                 BooleanHolder hasLocationForward,
                                 int timeout, boolean retry);

    abstract void oneway(Delegate delegate, String operation,
                         OutputStream out, boolean retry);

    abstract void deferred(Delegate delegate, String operation,
                           OutputStream out, IntHolder reqIdHolder,
                           boolean retry);

    abstract InputStream response(int reqId, BooleanHolder hasUserException,
                                  BooleanHolder hasLocationForward,
                                  int timeout);

    // null while no reply is there
    abstract InputStream poll(int reqId, BooleanHolder hasUserException,
                              BooleanHolder hasLocationForward);

    abstract Transport transport();

    abstract Connector connector();

    abstract void _destroy();

    protected ORB orb_;
}
