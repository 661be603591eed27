/*
 * Carries out a dynamic invocation on a target reference through the Client of the target's
 * Delegate. The constructor takes the Delegate and the ORB from the target and supplies an empty
 * argument list and a result when none are given. marshal writes the in and inout arguments in
 * list order, and unmarshal reads the result and then the out and inout arguments, or puts a user
 * exception into env(). When the reply forwards the request, unmarshal returns false and the
 * request is sent again, so the argument Anys are written anew on each attempt. The deferred path
 * keeps its client, request id, reply and flags in fields, so poll_response and get_response must
 * follow send_deferred.
 */
package com.veltania.CORBA;

import org.omg.CORBA.ARG_IN;
import org.omg.CORBA.ARG_INOUT;
import org.omg.CORBA.ARG_OUT;
import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A request of the dynamic invocation interface: sent two-way, oneway or
 * deferred through the Client of the target's Delegate.
 **/
final class Request extends org.omg.CORBA.Request
{
    Request(org.omg.CORBA.Object target, String operation,
            org.omg.CORBA.NVList arguments, org.omg.CORBA.NamedValue result)
    {
        target_ = target;
        operation_ = operation;
        delegate_ = (Delegate)((ObjectImpl)target)._get_delegate();
        orb_ = (ORB)delegate_.orb(target);
        // The default result is an unnamed Any with flags 0; its type should be set with
        // set_return_type before a reply is read.
        arguments_ = arguments != null ? arguments : orb_.create_list(0);
        result_ = result != null ? result
                                 : orb_.create_named_value("", orb_.create_any(), 0);
    }

    private org.omg.CORBA.NamedValue argument(int index)
    {
        try
        {
            // Callers pass only indexes from 0 to count() - 1, so Bounds is not expected here and
            // is turned into an InternalError.
            return arguments_.item(index);
        }
        catch(Bounds ex)
        {
            throw new InternalError();
        }
    }

    //
    // The request's stream, with the in and inout arguments
    //
    private OutputStream marshal(boolean responseExpected)
    {
        // The Delegate supplies the stream for the request, and the cast requires it to be this
        // ORB's OutputStream.
        OutputStream out = (OutputStream)delegate_.request(target_, operation_,
                                                           responseExpected);
        // ARG_IN is 1 and ARG_INOUT is 3, so this bit test selects both in and inout arguments,
        // while ARG_OUT (2) is skipped.
        for(int i = 0; i < arguments_.count(); i++)
            if((argument(i).flags() & ARG_IN.value) != 0)
                argument(i).value().write_value(out);
        return out;
    }

    //
    // Reads the reply into the result and the out and inout arguments, or
    // a user exception into env(); false when the target was forwarded
    //
    private boolean unmarshal(InputStream in, boolean hasUserException,
                              boolean hasLocationForward)
    {
        try
        {
            // Reads the reply status. A forward shows up as RemarshalException and a user
            // exception as ApplicationException.
            delegate_._OB_reply(in, hasUserException, hasLocationForward);
        }
        catch(RemarshalException ex)
        {
            return false;
        }
        catch(ApplicationException ex)
        {
            // The exception body is read with a tk_except TypeCode that has the reply's repository
            // id and no members. It is stored in env() as an UnknownUserException, and the result
            // and out arguments are left unread.
            org.omg.CORBA.Any exception = orb_.create_any();
            exception.read_value(in, orb_.create_exception_tc(
                ex.getId(), "", new org.omg.CORBA.StructMember[0]));
            env_.exception(new org.omg.CORBA.UnknownUserException(exception));
            return true;
        }
        // The result comes before the out arguments, in the same list order that marshal used.
        result_.value().read_value(in, result_.value().type());
        // ARG_OUT (2) and ARG_INOUT (3) both have this bit set.
        for(int i = 0; i < arguments_.count(); i++)
            if((argument(i).flags() & ARG_OUT.value) != 0)
                argument(i).value().read_value(in, argument(i).value().type());
        return true;
    }

    public org.omg.CORBA.Object target()
    {
        return target_;
    }

    public String operation()
    {
        return operation_;
    }

    public org.omg.CORBA.NVList arguments()
    {
        return arguments_;
    }

    public org.omg.CORBA.NamedValue result()
    {
        return result_;
    }

    public org.omg.CORBA.Environment env()
    {
        return env_;
    }

    public org.omg.CORBA.ExceptionList exceptions()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.ContextList contexts()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Context ctx()
    {
        throw new NO_IMPLEMENT();
    }

    public void ctx(org.omg.CORBA.Context ctx)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any add_in_arg()
    {
        // add gives the argument an empty name.
        return arguments_.add(ARG_IN.value).value();
    }

    public org.omg.CORBA.Any add_named_in_arg(String name)
    {
        return arguments_.add_item(name, ARG_IN.value).value();
    }

    public org.omg.CORBA.Any add_inout_arg()
    {
        return arguments_.add(ARG_INOUT.value).value();
    }

    public org.omg.CORBA.Any add_named_inout_arg(String name)
    {
        return arguments_.add_item(name, ARG_INOUT.value).value();
    }

    public org.omg.CORBA.Any add_out_arg()
    {
        return arguments_.add(ARG_OUT.value).value();
    }

    public org.omg.CORBA.Any add_named_out_arg(String name)
    {
        return arguments_.add_item(name, ARG_OUT.value).value();
    }

    public void set_return_type(org.omg.CORBA.TypeCode type)
    {
        // The reply is read with this type, so it must be set before invoke or get_response.
        result_.value().type(type);
    }

    public org.omg.CORBA.Any return_value()
    {
        return result_.value();
    }

    public void invoke()
    {
        // Each pass marshals a new stream and waits up to the ORB's timeout; the loop ends once a
        // reply is not a forward, and a user exception also ends it.
        BooleanHolder hasUserException = new BooleanHolder();
        BooleanHolder hasLocationForward = new BooleanHolder();
        InputStream in;
        do
        {
            in = delegate_._OB_client().request(delegate_, operation_,
                                                marshal(true),
                                                hasUserException,
                                                hasLocationForward,
                                                orb_._OB_timeout(), true);
        }
        while(!unmarshal(in, hasUserException.value, hasLocationForward.value));
    }

    public void send_oneway()
    {
        // No reply is expected, so nothing is read back and env() stays unchanged.
        delegate_._OB_client().oneway(delegate_, operation_, marshal(false), true);
    }

    public void send_deferred()
    {
        // The client and the request id that deferred fills in are kept for poll_response and
        // get_response. Clearing reply_ stops a reply to an earlier send from being used again.
        client_ = delegate_._OB_client();
        client_.deferred(delegate_, operation_, marshal(true), reqId_, true);
        reply_ = null;
    }

    // Does not block; the reply it finds is the one get_response uses
    public boolean poll_response()
    {
        // A reply that was already found is kept, so repeated polls do not ask the client again.
        if(reply_ == null)
            reply_ = client_.poll(reqId_.value, hasUserException_,
                                  hasLocationForward_);
        return reply_ != null;
    }

    public void get_response()
    {
        // After a forward, send_deferred sends the request again and clears reply_, so the next
        // pass waits for the reply to the new request.
        while(true)
        {
            if(reply_ == null)
                reply_ = client_.response(reqId_.value, hasUserException_,
                                          hasLocationForward_,
                                          orb_._OB_timeout());
            if(unmarshal(reply_, hasUserException_.value,
                         hasLocationForward_.value))
                return;
            send_deferred();
        }
    }

    private org.omg.CORBA.Object target_;
    private String operation_;
    private Delegate delegate_;
    private ORB orb_;
    private org.omg.CORBA.NVList arguments_;
    private org.omg.CORBA.NamedValue result_;
    private org.omg.CORBA.Environment env_ = new Environment();
    private Client client_;
    /**
     * Set by Client.deferred and used to find the matching reply.
     */
    private IntHolder reqId_ = new IntHolder();
    private InputStream reply_;
    /**
     * Filled in by poll or response and then passed to unmarshal.
     */
    private BooleanHolder hasUserException_ = new BooleanHolder();
    private BooleanHolder hasLocationForward_ = new BooleanHolder();
}
