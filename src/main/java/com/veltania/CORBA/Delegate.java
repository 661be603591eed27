/*
 * Carries a reference's calls to its target. request starts a RequestStream that leaves room for
 * the headers, invoke sends it through the Client of the current IOR, and _OB_reply turns the
 * reply flags into a result stream, an ApplicationException or a RemarshalException. A location
 * forward swaps the IOR and Client in place, so a caller that catches RemarshalException and
 * builds the request again reaches the new target. _is_a and _non_existent are asked of the remote
 * object through this same path.
 */
package com.veltania.CORBA;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The Delegate of a reference: its target's IOR and object key, and the
 * Client of the IOR's endpoint.
 **/
final class Delegate extends org.omg.CORBA.portable.Delegate
{
    //
    // A request's stream, with what invoke needs to send it
    //
    private static final class RequestStream extends OutputStream
    {
        /**
         * The operation and whether a reply is wanted travel with the stream, so invoke needs
         * nothing besides the stream.
         */
        RequestStream(String operation, boolean responseExpected)
        {
            super(1024);
            operation_ = operation;
            responseExpected_ = responseExpected;
        }

        String operation_;
        boolean responseExpected_;
    }

    Delegate(ORB orb, org.omg.IOP.IOR ior)
    {
        orb_ = orb;
        // Construction goes through _OB_forward, so a new Delegate and a forwarded one set up
        // their target in the same way.
        _OB_forward(ior);
    }

    org.omg.IOP.IOR _OB_ior()
    {
        return ior_;
    }

    byte[] _OB_key()
    {
        return key_;
    }

    void _OB_key(byte[] key)
    {
        key_ = key;
    }

    Client _OB_client()
    {
        return client_;
    }

    //
    // Takes the IOR as the new target
    //
    synchronized void _OB_forward(org.omg.IOP.IOR ior)
    {
        // ior_, key_ and client_ change together: the key is cleared so no key from the old target
        // is kept, and the Client for the new endpoint comes from the ORB.
        ior_ = ior;
        key_ = null;
        client_ = orb_._OB_client(ior);
    }

    //
    // Reads the body of a reply: a user exception raises
    // ApplicationException with the stream still at the exception, a
    // location forward retargets this Delegate and raises RemarshalException
    //
    InputStream _OB_reply(InputStream in, boolean hasUserException,
                          boolean hasLocationForward)
        throws ApplicationException, RemarshalException
    {
        // The reply stream gets this ORB so that object references in the reply can be read.
        in.fullORB_ = orb_;
        if(hasUserException)
        {
            // The repository id is read to name the exception, then the position is put back so
            // the caller's helper reads the id again along with the members.
            int pos = in.pos_;
            String id = in.read_string();
            in.pos_ = pos;
            throw new ApplicationException(id, in);
        }
        if(hasLocationForward)
        {
            // The body holds the forwarded IOR. After retargeting, the request has to be built
            // again with request(), because the new Client's offset sets where the body starts.
            _OB_forward(org.omg.IOP.IORHelper.read(in));
            throw new RemarshalException();
        }
        return in;
    }

    private boolean remoteBoolean(org.omg.CORBA.Object self, String operation,
                                  String id)
    {
        // Loops until an answer arrives and resends after each location forward; the number of
        // forwards is not limited.
        while(true)
        {
            try
            {
                org.omg.CORBA.portable.OutputStream out =
                    request(self, operation, true);
                if(id != null)
                    out.write_string(id);
                return invoke(self, out).read_boolean();
            }
            catch(RemarshalException ex)
            {
                // Sent again to the new target
            }
            catch(ApplicationException ex)
            {
                // An ApplicationException here, during _is_a or _non_existent, is raised as
                // UNKNOWN.
                throw new org.omg.CORBA.UNKNOWN();
            }
        }
    }

    public org.omg.CORBA.portable.OutputStream request(org.omg.CORBA.Object self,
                                                       String operation,
                                                       boolean responseExpected)
    {
        RequestStream out = new RequestStream(operation, responseExpected);
        out.fullORB_ = orb_;
        // count_ jumps past the room that the Client's offset reserves for headers, so the
        // caller's arguments land after it.
        out.count_ = client_.offset(this, operation);
        return out;
    }

    public org.omg.CORBA.portable.InputStream invoke(org.omg.CORBA.Object self,
                                                     org.omg.CORBA.portable.OutputStream os)
        throws ApplicationException, RemarshalException
    {
        // Only a stream made by request can be passed here, since the cast needs the operation and
        // reply flag it carries.
        RequestStream out = (RequestStream)os;
        if(!out.responseExpected_)
        {
            // A oneway call has no reply stream to return.
            client_.oneway(this, out.operation_, out, true);
            return null;
        }
        BooleanHolder hasUserException = new BooleanHolder();
        BooleanHolder hasLocationForward = new BooleanHolder();
        InputStream in = client_.request(this, out.operation_, out,
                                         hasUserException, hasLocationForward,
                                         orb_._OB_timeout(), true);
        return _OB_reply(in, hasUserException.value, hasLocationForward.value);
    }

    public void releaseReply(org.omg.CORBA.Object self,
                             org.omg.CORBA.portable.InputStream in)
    {
    }

    public boolean is_a(org.omg.CORBA.Object self, String id)
    {
        // An id equal to the IOR's own type id is answered locally; any other id costs a remote
        // _is_a call.
        return id.equals(ior_.type_id) || remoteBoolean(self, "_is_a", id);
    }

    public boolean non_existent(org.omg.CORBA.Object self)
    {
        return remoteBoolean(self, "_non_existent", null);
    }

    public org.omg.CORBA.ORB orb(org.omg.CORBA.Object self)
    {
        return orb_;
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        // References are not counted: duplicate returns the same object and release does nothing.
        return self;
    }

    public void release(org.omg.CORBA.Object self)
    {
    }

    public boolean is_equivalent(org.omg.CORBA.Object self,
                                 org.omg.CORBA.Object other)
    {
        throw new NO_IMPLEMENT();
    }

    public int hash(org.omg.CORBA.Object self, int max)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self,
                                         String operation)
    {
        // Dynamic invocation builds a Request for this target; contexts, exception lists and
        // context lists are not passed on.
        return new Request(self, operation, null, null);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self,
                                                org.omg.CORBA.Context ctx,
                                                String operation,
                                                org.omg.CORBA.NVList arguments,
                                                org.omg.CORBA.NamedValue result)
    {
        return new Request(self, operation, arguments, result);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self,
                                                org.omg.CORBA.Context ctx,
                                                String operation,
                                                org.omg.CORBA.NVList arguments,
                                                org.omg.CORBA.NamedValue result,
                                                org.omg.CORBA.ExceptionList exceptions,
                                                org.omg.CORBA.ContextList contexts)
    {
        return new Request(self, operation, arguments, result);
    }

    private ORB orb_;
    private org.omg.IOP.IOR ior_;
    private byte[] key_;
    private Client client_;
}
