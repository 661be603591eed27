/*
 * Checks what a caller using the portable stub interface gets for each kind of reply, and for a
 * oneway that has none. Each test gets a fresh blocking TestServer, client ORB and reference from
 * the field initialisers, and stop tears them down. The servant's behaviour for each operation
 * name decides the reply. The last two tests build their own servers. One is a BOA that dispatches
 * in the test thread, used to check the OCI Current. The other is a raw socket peer, built with
 * Giop, that answers with a location forward to the served object.
 */
package com.veltania.CORBA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.GIOP.ReplyHeader;
import org.omg.GIOP.ReplyHeaderHelper;
import org.omg.GIOP.ReplyStatusType;

/**
 * What each kind of reply, or none, gives the caller.
 */
@Timeout(30)
class ReplyTest
{
    /**
     * JUnit by default makes a new instance for each test method, so every test has its own server
     * and client.
     */
    private final TestServer server = new TestServer("blocking");
    private final ORB orb = TestServer.client("blocking", -1);
    private final ObjectImpl obj = (ObjectImpl)orb.string_to_object(server.ior);

    /**
     * The client ORB is destroyed first. The server's close then deactivates the BOA and checks
     * that its serving thread ended.
     */
    @AfterEach
    void stop()
        throws Exception
    {
        orb.destroy();
        server.close();
    }

    @Test
    void onewayRunsTheServantWithoutWaiting()
        throws Exception
    {
        // false asks for no response, so _invoke returns null at once even though "hold" stays
        // blocked in the servant until the permit below.
        OutputStream out = obj._request("hold", false);
        out.write_long(1);
        out.write_long(2);
        assertNull(obj._invoke(out)); // The servant is still held
        server.servant.held.release();

        out = obj._request("note", false);
        out.write_string("noted");
        assertNull(obj._invoke(out));
        assertEquals("noted", server.servant.notes.poll(10, TimeUnit.SECONDS));
        // After the oneways, add still answers 2 plus 3 as 5.
        assertEquals(5, TestServer.call(obj, "add", 2, 3));
    }

    @Test
    void userExceptionRaisesApplicationException()
        throws Exception
    {
        // The servant writes the DivByZero id and then the dividend 7 as the exception body. The
        // ApplicationException's stream starts at that id, so the id is read before the long. The
        // last call shows the reference still works, 7 by 2 giving 3.
        ApplicationException ex = assertThrows(ApplicationException.class,
                                               () -> TestServer.call(obj, "divide", 7, 0));
        assertEquals("IDL:Test/DivByZero:1.0", ex.getId());
        assertEquals("IDL:Test/DivByZero:1.0", ex.getInputStream().read_string());
        assertEquals(7, ex.getInputStream().read_long());
        assertEquals(3, TestServer.call(obj, "divide", 7, 2));
    }

    @Test
    void systemExceptionsReachTheCaller()
    {
        org.omg.CORBA.NO_PERMISSION denied = assertThrows(org.omg.CORBA.NO_PERMISSION.class,
                                                          () -> TestServer.call(obj, "deny"));
        // The minor code and completion status of the servant's NO_PERMISSION arrive unchanged.
        assertEquals(5, denied.minor);
        assertEquals(CompletionStatus.COMPLETED_YES, denied.completed);
        // The servant throws BAD_QOS for "qos", yet the caller gets UNKNOWN, still with minor 3
        // and COMPLETED_NO.
        org.omg.CORBA.UNKNOWN unknown = assertThrows(org.omg.CORBA.UNKNOWN.class,
                                                     () -> TestServer.call(obj, "qos"));
        assertEquals(3, unknown.minor);
        assertEquals(CompletionStatus.COMPLETED_NO, unknown.completed);
    }

    // "localhost:port" of the IIOP profile of the stringified reference
    private static String endpoint(String ior)
    {
        // TestServer.port reads the port out of the hex text of the stringified reference.
        return "localhost:" + TestServer.port(ior);
    }

    @Test
    void serverErrorReplies()
    {
        // Changing the last two hex digits gives an object key that no servant was made ready
        // under, so the server replies OBJECT_NOT_EXIST.
        org.omg.CORBA.Object missing = orb.string_to_object(
            server.ior.substring(0, server.ior.length() - 2) + "39"); // Key "9"
        assertThrows(org.omg.CORBA.OBJECT_NOT_EXIST.class, () -> TestServer.call(missing, "add", 1, 1));
        // An unknown operation falls to the servant's default branch, which throws BAD_OPERATION.
        assertThrows(org.omg.CORBA.BAD_OPERATION.class, () -> TestServer.call(obj, "nothing"));

        // The servant's IllegalStateException comes back as UNKNOWN and the server writes a
        // warning to System.err. The stream is swapped for a buffer only during that call and
        // restored in finally.
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream warnings = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(warnings, true));
        try
        {
            assertThrows(org.omg.CORBA.UNKNOWN.class, () -> TestServer.call(obj, "crash"));
        }
        finally
        {
            System.setErr(err);
        }
        // The warning must name the operation and the acceptor's localhost endpoint. The captured
        // text is the failure message.
        assertTrue(warnings.toString().contains(
                       "operation name=\"crash\" acceptor=" + endpoint(server.ior)),
                   warnings.toString());
    }

    @Test
    void servantReadsTheTransportInfoOfItsDispatch()
    {
        // A blocking BOA that dispatches in this thread
        ORB serverOrb = (ORB)org.omg.CORBA.ORB.init(new String[0], TestServer.props("blocking", -1));
        // impl_is_ready on this thread returns only after the client thread calls deactivate_impl.
        // The client thread therefore reaches it whether or not its call failed.
        BOA boa = serverOrb.BOA_init(null, null);
        TestServant servant = new TestServant();
        boa.obj_is_ready(servant);
        String ior = serverOrb.object_to_string(servant);
        // Carries the client thread's result back; it is read only after impl_is_ready has
        // returned.
        String[] where = new String[1];
        Thread client = new Thread(() -> {
            try
            {
                ObjectImpl o = (ObjectImpl)orb.string_to_object(ior);
                where[0] = o._invoke(o._request("where", true)).read_string();
            }
            catch(Exception ex) { }
            orb.destroy();
            boa.deactivate_impl();
        });
        // This transport info is set on the test thread before dispatching. The servant's "where"
        // sees the info of its own dispatch instead.
        com.veltania.OCI.TransportInfo mine = () -> null;
        com.veltania.OCI.impl.Current current = com.veltania.OCI.impl.Current._OB_impl();
        current._OB_setOCITransportInfo(mine);
        client.start();
        boa.impl_is_ready();
        // Setting null returns the previous value, which must again be the info set before
        // impl_is_ready.
        assertSame(mine, current._OB_setOCITransportInfo(null));
        assertEquals(endpoint(ior), where[0]);
    }

    @Test
    void locationForwardSendsTheCallToTheNewTarget()
        throws Exception
    {
        // The peer listens on localhost at a port the system picks, with a backlog of 1.
        try(ServerSocket peer = new ServerSocket(0, 1, java.net.InetAddress.getByName("localhost")))
        {
            org.omg.CORBA.Object forwarded = Giop.reference(orb, peer.getLocalPort());
            // The forwarder answers one request with a LOCATION_FORWARD reply, GIOP message type
            // 1, whose body is the real reference.
            Thread forwarder = new Thread(() -> {
                try(Socket s = peer.accept())
                {
                    ReplyHeader reply = Giop.reply(Giop.receive(s), ReplyStatusType.LOCATION_FORWARD);
                    Giop.send(s, 1, out -> {
                        ReplyHeaderHelper.write(out, reply);
                        out.write_Object(obj);
                    });
                    // It then blocks reading until the client closes, and the read's failure is
                    // caught, which ends the thread.
                    Giop.receive(s); // Until the client closes
                }
                catch(Exception ex) { }
            });
            forwarder.start();
            // The forward makes _invoke raise RemarshalException. TestServer.call then resends to
            // the served object, which adds 4 and 5.
            assertEquals(9, TestServer.call(forwarded, "add", 4, 5));
            // Destroying the client closes its connection to the peer, which ends the forwarder's
            // last receive, so join returns.
            orb.destroy();
            forwarder.join();
        }
    }
}
