import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Example client: Client IOR A B [shutdown] prints the Calculator's sum of
 * A and B, then stops the server when asked.
 **/
public class Client
{
    public static void main(String[] args)
        throws Exception
    {
        org.omg.CORBA.ORB orb =
            org.omg.CORBA.ORB.init(args, System.getProperties());
        // The cast assumes the ORB returns an ObjectImpl for the reference the server printed.
        ObjectImpl calculator = (ObjectImpl)orb.string_to_object(args[0]);
        int a = Integer.parseInt(args[1]);
        int b = Integer.parseInt(args[2]);

        // The arguments are written in the order the servant reads them: a, then b.
        OutputStream out = calculator._request("add", true);
        out.write_long(a);
        out.write_long(b);
        InputStream in = calculator._invoke(out);
        System.out.println("add(" + a + ", " + b + ") = " + in.read_long());

        // A reply is expected, so this call returns only after the server has answered shutdown.
        if(args.length > 3 && args[3].equals("shutdown"))
            calculator._invoke(calculator._request("shutdown", true));

        orb.destroy();
    }
}
