package com.veltania.CORBA;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Properties;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * A BOA on localhost serving a TestServant from a thread of its own; close()
 * deactivates it and checks that impl_is_ready returned.
 */
final class TestServer implements AutoCloseable
{
    TestServer(String model)
    {
        this(model, 0);
    }

    TestServer(String model, int port)
    {
        // The server ORB runs with a timeout of -1, the same value the tests give clients that
        // should not time out.
        Properties props = props(model, -1);
        props.setProperty("veltania.boa.port", String.valueOf(port));
        orb = (ORB)org.omg.CORBA.ORB.init(new String[0], props);
        boa = orb.BOA_init(new String[0], props);
        // The reference is made before the thread starts, so ior is set by the time the
        // constructor returns.
        ior = ready(servant);
        thread.start();
    }

    static Properties props(String model, int timeout)
    {
        Properties props = new Properties();
        props.setProperty("veltania.orb.conc_model", model);
        props.setProperty("veltania.orb.timeout", String.valueOf(timeout));
        return props;
    }

    static ORB client(String model, int timeout)
    {
        return (ORB)org.omg.CORBA.ORB.init(new String[0], props(model, timeout));
    }

    // Calls op(args) as a stub does: sent again after a location forward
    static int call(org.omg.CORBA.Object obj, String op, int... args)
        throws ApplicationException
    {
        ObjectImpl ref = (ObjectImpl)obj;
        while(true)
        {
            // Each pass builds a new request, because a stream made for the old target is not sent
            // again.
            OutputStream out = ref._request(op, true);
            for(int arg : args)
                out.write_long(arg);
            try
            {
                return ref._invoke(out).read_long();
            }
            catch(RemarshalException ex)
            {
                // Sent again to the new target
            }
        }
    }

    // The port of the IIOP profile, whose host is localhost, of a stringified reference
    static int port(String ior)
    {
        int host = ior.indexOf("6c6f63616c686f737400");
        // Skips the 20 hex digits of the match and reads the next four as the port.
        return Integer.parseInt(ior.substring(host + 20, host + 24), 16);
    }

    String ready(TestServant s)
    {
        // The servant must be ready before it is stringified, because object_to_string needs it
        // registered with the BOA.
        boa.obj_is_ready(s);
        return orb.object_to_string(s);
    }

    public void close()
        throws Exception
    {
        // This makes impl_is_ready return, which ends the serving thread. The join waits for it
        // for at most 10 seconds.
        boa.deactivate_impl();
        thread.join(10000);
        orb.destroy();
        // A thread that is still alive means impl_is_ready did not return after deactivate_impl.
        assertFalse(thread.isAlive());
    }

    final ORB orb;
    final BOA boa;
    final TestServant servant = new TestServant();
    final String ior;
    final Thread thread = new Thread(this::serve);

    private void serve()
    {
        boa.impl_is_ready();
    }
}
