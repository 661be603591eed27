/*
 * Serves the tests' operations, dispatching each request by name in _invoke and reading arguments
 * and writing results in skeleton order. Its repository ids are those given to the constructor, or
 * only the Test id when none are given, and they decide what is_a and narrow accept. Two fields
 * are shared with the tests: held, a semaphore that "hold" waits on, and notes, a queue that
 * "note" fills for a test to poll.
 */
package com.veltania.CORBA;

import java.util.concurrent.Semaphore;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The servant of the tests, written as an IDL compiler writes a skeleton.
 */
class TestServant extends ObjectImpl implements InvokeHandler
{
    TestServant(String... ids)
    {
        // An empty argument list falls back to the single Test id.
        ids_ = ids.length > 0 ? ids : new String[] { "IDL:Test:1.0" };
    }

    public String[] _ids()
    {
        return ids_;
    }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler handler)
    {
        OutputStream out;
        switch(op)
        {
        case "add":
            int a = in.read_long();
            int b = in.read_long();
            out = handler.createReply();
            out.write_long(a + b);
            return out;
        // Waits for a permit, then hands the same stream to "add", so the two longs are read
        // there; 20 and 22 give 42.
        case "hold": // Waits until the test releases it, then adds
            held.acquireUninterruptibly();
            return _invoke("add", in, handler);
        case "sleep":
            int millis = in.read_long();
            try
            {
                Thread.sleep(millis);
            }
            catch(InterruptedException ex) { }
            // The reply echoes the requested time, even when an interrupt cut the sleep short.
            out = handler.createReply();
            out.write_long(millis);
            return out;
        case "note": // Oneway
            notes.add(in.read_string());
            // A oneway gets no reply, so null is returned.
            return null;
        case "divide": // long divide(in long a, in long b, out long rest) raises (DivByZero)
            a = in.read_long();
            b = in.read_long();
            // With b zero, an exception reply carries the repository id and then the dividend.
            // Otherwise the quotient and the out argument rest follow; 7 and 2 give 3 and 1.
            if(b == 0)
            {
                out = handler.createExceptionReply();
                out.write_string("IDL:Test/DivByZero:1.0");
                out.write_long(a);
                return out;
            }
            out = handler.createReply();
            out.write_long(a / b);
            out.write_long(a % b);
            return out;
        case "deny":
            // A system exception thrown here goes back to the caller as a system exception reply.
            throw new org.omg.CORBA.NO_PERMISSION(5, org.omg.CORBA.CompletionStatus.COMPLETED_YES);
        case "qos": // A system exception that Util does not list
            throw new org.omg.CORBA.BAD_QOS(3, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        case "crash":
            throw new IllegalStateException("crash");
        case "where": // The acceptor of the transport the request came on
            // Reads the acceptor of the current dispatch through the OCI Current. The port is
            // masked with 0xffff because an IDL unsigned short arrives as a signed Java short, so
            // a port above 32767 would otherwise print as negative.
            com.veltania.OCI.IIOP.AcceptorInfo info = com.veltania.OCI.IIOP.AcceptorInfoHelper.narrow(
                com.veltania.OCI.impl.Current._OB_impl().get_oci_transport_info().acceptor_info());
            out = handler.createReply();
            out.write_string(info.host() + ":" + (info.port() & 0xffff));
            return out;
        case "_get_bound": // StringDef's bound attribute
            out = handler.createReply();
            // 7 is the bound that the StringDef stub reads in HelperTest.
            out.write_ulong(7);
            return out;
        default:
            throw new org.omg.CORBA.BAD_OPERATION();
        }
    }

    /**
     * Starts with no permits, so each "hold" blocks until a test releases one.
     */
    final Semaphore held = new Semaphore(0);
    final java.util.concurrent.BlockingQueue<String> notes =
        new java.util.concurrent.LinkedBlockingQueue<String>();
    private final String[] ids_;
}
