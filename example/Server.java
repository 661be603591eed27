import java.util.Properties;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Example server: makes one Calculator ready, prints its stringified
 * reference and serves until a client calls shutdown.
 **/
public class Server
{
    //
    // The servant, as an IDL compiler generates it for
    //   interface Calculator { long add(in long a, in long b); void shutdown(); };
    //
    static final class Calculator extends ObjectImpl implements InvokeHandler
    {
        /**
         * The BOA is kept so that shutdown can end the server's impl_is_ready.
         */
        Calculator(com.veltania.CORBA.BOA boa)
        {
            boa_ = boa;
        }

        public String[] _ids()
        {
            // The first id becomes the type id of the IOR that obj_is_ready builds.
            return new String[] { "IDL:Calculator:1.0" };
        }

        /**
         * Arguments are read in the order the client wrote them. An unknown operation raises
         * BAD_OPERATION.
         */
        public OutputStream _invoke(String operation, InputStream in,
                                    ResponseHandler handler)
        {
            if(operation.equals("add"))
            {
                int a = in.read_long();
                int b = in.read_long();
                OutputStream out = handler.createReply();
                // The sum wraps on int overflow: 2147483647 + 1 gives -2147483648.
                out.write_long(a + b);
                return out;
            }
            if(operation.equals("shutdown"))
            {
                // This only marks the BOA deactivated. The empty reply below is still returned to
                // the caller.
                boa_.deactivate_impl();
                return handler.createReply();
            }
            throw new org.omg.CORBA.BAD_OPERATION();
        }

        private com.veltania.CORBA.BOA boa_;
    }

    public static void main(String[] args)
    {
        Properties props = System.getProperties();
        com.veltania.CORBA.ORB orb =
            (com.veltania.CORBA.ORB)org.omg.CORBA.ORB.init(args, props);
        com.veltania.CORBA.BOA boa = orb.BOA_init(args, props);

        Calculator calculator = new Calculator(boa);
        // This must come before object_to_string, because the Delegate and its IOR are set here.
        boa.obj_is_ready(calculator);
        System.out.println(orb.object_to_string(calculator));

        // Blocks until a client calls shutdown.
        boa.impl_is_ready();
        orb.destroy();
    }
}
