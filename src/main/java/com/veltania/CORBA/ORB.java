/*
 * Holds the ORB's settings, makes its single BOA and a Client per endpoint, and turns object
 * references into stringified IORs and back. Settings come from properties in set_parameters: the
 * concurrency model is a static field, shared by every ORB instance, and the timeout belongs to
 * the instance and is what requests wait for replies. References are built as ObjectRefs over a
 * Delegate; a request reaches its endpoint through _OB_client, which reuses any cached Client
 * whose connector accepts the IOR. The ORB's monitor guards the BOA and the client list. It is
 * also the factory for the DII lists, named values, environments, Anys and TypeCodes that Request
 * uses.
 */
package com.veltania.CORBA;

import com.veltania.OCI.IIOP.Connector_impl;

import java.util.Properties;
import java.util.Vector;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * The ORB, created by org.omg.CORBA.ORB.init(); it is also the singleton.
 *
 * Properties: veltania.orb.conc_model (blocking, the default, or threaded)
 * and veltania.orb.timeout (milliseconds, -1: wait for ever).
 **/
public final class ORB extends org.omg.CORBA.ORB
{
    //
    // The concurrency model: 0 blocking, 1 threaded
    //
    static final class ConcModel
    {
        /**
         * The constructor is private, so Blocking and Threaded are the only instances and can be
         * compared by identity.
         */
        private ConcModel(int value)
        {
            value_ = value;
        }

        int value()
        {
            return value_;
        }

        private int value_;
    }

    static final ConcModel Blocking = new ConcModel(0);
    static final ConcModel Threaded = new ConcModel(1);

    static ConcModel conc_model()
    {
        return concModel_;
    }

    /**
     * A null property set gives the default, so set_parameters works with no properties at all.
     */
    static String _OB_property(Properties props, String key, String def)
    {
        return props == null ? def : props.getProperty(key, def);
    }

    protected void set_parameters(String[] args, Properties props)
    {
        // Only the exact string "threaded" selects Threaded, and any other value gives Blocking.
        // The field is static, so the last ORB to set its parameters decides the model for all of
        // them.
        concModel_ = _OB_property(props, "veltania.orb.conc_model", "blocking")
            .equals("threaded") ? Threaded : Blocking;
        // The value is a number of milliseconds, for example "5000" gives 5000, and the default -1
        // means wait for ever. A value that is not a number makes Integer.parseInt throw
        // NumberFormatException.
        timeout_ = Integer.parseInt(_OB_property(props, "veltania.orb.timeout",
                                                 "-1"));
    }

    protected void set_parameters(java.applet.Applet app, Properties props)
    {
        // The applet is not used; only the properties count.
        set_parameters((String[])null, props);
    }

    int _OB_timeout()
    {
        return timeout_;
    }

    public synchronized BOA BOA_init(String[] args, Properties props)
    {
        // Only the first call creates the BOA, so the properties of any later call are ignored and
        // every caller gets the same BOA.
        if(boa_ == null)
            boa_ = new BOA(this, props);
        return boa_;
    }

    //
    // The GIOPClient of the IOR's endpoint, created on first use
    //
    synchronized Client _OB_client(org.omg.IOP.IOR ior)
    {
        // Searches linearly, and the first client whose connector returns a non-empty object key
        // for the IOR wins, so several IORs for one endpoint share a single client.
        for(int i = 0; i < clients_.size(); i++)
        {
            Client client = (Client)clients_.elementAt(i);
            if(client.connector().is_usable(ior).length > 0)
                return client;
        }
        // A null connector means no profile of the IOR can be used, which is reported as
        // INV_OBJREF.
        Connector_impl connector = Connector_impl._OB_create(ior);
        if(connector == null)
            throw new INV_OBJREF();
        // The new client is cached so that later IORs for the same endpoint reuse its connection.
        Client client = new GIOPClient(this, connector);
        clients_.addElement(client);
        return client;
    }

    //
    // A reference to the IOR's object, null for a nil IOR
    //
    org.omg.CORBA.Object _OB_object(org.omg.IOP.IOR ior)
    {
        // An IOR with no profiles is the nil reference that write_Object writes for null, so a
        // round trip through object_to_string and string_to_object gives null back.
        if(ior.profiles.length == 0)
            return null;
        return new ObjectRef(new Delegate(this, ior));
    }

    public void destroy()
    {
        // The list is swapped out under the lock, so later _OB_client calls start a new list,
        // while the clients are destroyed outside the lock and do not hold up the ORB's monitor.
        Vector clients;
        synchronized(this)
        {
            clients = clients_;
            clients_ = new Vector();
        }
        for(int i = 0; i < clients.size(); i++)
            ((Client)clients.elementAt(i))._destroy();
    }

    public String object_to_string(org.omg.CORBA.Object obj)
    {
        OutputStream out = new OutputStream(256);
        // The first octet is the byte-order flag of the encapsulation; false means big-endian,
        // which matches how OutputStream writes.
        out.write_boolean(false); // Big-endian encapsulation
        out.write_Object(obj);
        // Only the first count_ octets of the buffer hold data.
        return "IOR:" + Util.octetsToAscii(out.buf_, out.count_);
    }

    public org.omg.CORBA.Object string_to_object(String str)
    {
        byte[] octets = null;
        // Without the "IOR:" prefix octets stays null, so such a string, like an empty or
        // undecodable one, raises BAD_PARAM.
        if(str.startsWith("IOR:"))
            octets = Util.asciiToOctets(str.substring(4));
        if(octets == null || octets.length == 0)
            throw new BAD_PARAM("not an IOR: " + str);
        // Reading starts at position 1, just after the byte-order flag, and a non-zero flag octet
        // is passed on as true.
        InputStream in = new InputStream(octets, octets.length, 1,
                                         octets[0] != 0);
        try
        {
            // Malformed IOR data surfaces as MARSHAL and is reported to the caller as BAD_PARAM
            // together with the string.
            return _OB_object(org.omg.IOP.IORHelper.read(in));
        }
        catch(MARSHAL ex)
        {
            throw new BAD_PARAM("not an IOR: " + str);
        }
    }

    public org.omg.CORBA.portable.OutputStream create_output_stream()
    {
        OutputStream out = new OutputStream(64);
        // fullORB_ lets orb() and the streams from create_input_stream return this ORB.
        out.fullORB_ = this;
        return out;
    }

    public String[] list_initial_services()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Object resolve_initial_references(String name)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.NVList create_list(int count)
    {
        // The count is not used: the list starts empty and grows with each add.
        return new NVList(this);
    }

    public org.omg.CORBA.NamedValue create_named_value(String name,
                                                       org.omg.CORBA.Any value,
                                                       int flags)
    {
        return new NamedValue(name, value, flags);
    }

    public org.omg.CORBA.ExceptionList create_exception_list()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.ContextList create_context_list()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Context get_default_context()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Environment create_environment()
    {
        return new Environment();
    }

    public void send_multiple_requests_oneway(org.omg.CORBA.Request[] req)
    {
        throw new NO_IMPLEMENT();
    }

    public void send_multiple_requests_deferred(org.omg.CORBA.Request[] req)
    {
        throw new NO_IMPLEMENT();
    }

    public boolean poll_next_response()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Request get_next_response()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode get_primitive_tc(org.omg.CORBA.TCKind kind)
    {
        // A primitive TypeCode has no id, name or members, so its equal compares only the kind.
        return new TypeCode(kind, null, null, null);
    }

    public org.omg.CORBA.TypeCode create_struct_tc(String id, String name,
                                                   org.omg.CORBA.StructMember[] members)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_union_tc(String id, String name,
                                                  org.omg.CORBA.TypeCode discriminator,
                                                  org.omg.CORBA.UnionMember[] members)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_enum_tc(String id, String name,
                                                 String[] members)
    {
        // Enumerators carry only a name and a null type, so member_type on the result raises
        // BadKind and equal compares only the names.
        org.omg.CORBA.StructMember[] enumerators =
            new org.omg.CORBA.StructMember[members.length];
        for(int i = 0; i < members.length; i++)
            enumerators[i] = new org.omg.CORBA.StructMember(members[i], null, null);
        return new TypeCode(org.omg.CORBA.TCKind.tk_enum, id, name, enumerators);
    }

    public org.omg.CORBA.TypeCode create_alias_tc(String id, String name,
                                                  org.omg.CORBA.TypeCode original)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_exception_tc(String id, String name,
                                                      org.omg.CORBA.StructMember[] members)
    {
        // The members are stored as given, and equal compares their names and their non-null
        // types.
        return new TypeCode(org.omg.CORBA.TCKind.tk_except, id, name, members);
    }

    public org.omg.CORBA.TypeCode create_interface_tc(String id, String name)
    {
        return new TypeCode(org.omg.CORBA.TCKind.tk_objref, id, name, null);
    }

    public org.omg.CORBA.TypeCode create_string_tc(int bound)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_wstring_tc(int bound)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_sequence_tc(int bound,
                                                     org.omg.CORBA.TypeCode element)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_recursive_sequence_tc(int bound,
                                                               int offset)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode create_array_tc(int length,
                                                  org.omg.CORBA.TypeCode element)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any create_any()
    {
        return new Any(this);
    }

    /**
     * Static and shared by all ORB instances; the value is Blocking until set_parameters runs.
     */
    private static ConcModel concModel_ = Blocking;
    /**
     * Milliseconds passed to Client.request and Client.response; -1 means no limit.
     */
    private int timeout_ = -1;
    private BOA boa_;
    /**
     * The Clients created so far, each tied to one connector; it is replaced by an empty list on
     * destroy.
     */
    private Vector clients_ = new Vector();
}
