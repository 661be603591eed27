/*
 * Drives connections at the GIOP level: tests open raw sockets to a TestServer or play a fake peer
 * on a ServerSocket, exchanging messages through the Giop helper. They check reply timeouts,
 * LocateRequest, CloseConnection on server shutdown, the client's retry on a new connection, and
 * MessageError answers to garbage on both sides, all under a 60 second limit.
 */
package com.veltania.CORBA;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.omg.GIOP.LocateReplyHeaderHelper;
import org.omg.GIOP.LocateRequestHeader;
import org.omg.GIOP.LocateRequestHeaderHelper;
import org.omg.GIOP.LocateStatusType;
import org.omg.GIOP.MsgType;
import org.omg.GIOP.ReplyHeader;
import org.omg.GIOP.ReplyHeaderHelper;
import org.omg.GIOP.ReplyStatusType;

/**
 * Timeouts, LocateRequest, CloseConnection and MessageError on a connection.
 */
@Timeout(60)
class ConnectionTest
{
    /**
     * Connects straight to the port taken from the server's stringified reference, with no ORB
     * involved.
     */
    private static Socket connect(String ior)
        throws Exception
    {
        return new Socket("localhost", TestServer.port(ior));
    }

    @ParameterizedTest
    @ValueSource(strings = { "blocking", "threaded" })
    void lateReplyRaisesNoResponseAndIsDropped(String model)
        throws Exception
    {
        try(TestServer server = new TestServer(model))
        {
            ORB orb = TestServer.client(model, 1000);
            org.omg.CORBA.Object obj = orb.string_to_object(server.ior);
            // The server takes 1500 ms, longer than the 1000 the client was built with, so the
            // call raises NO_RESPONSE.
            assertThrows(org.omg.CORBA.NO_RESPONSE.class, () -> TestServer.call(obj, "sleep", 1500));
            Thread.sleep(800); // The late reply arrives
            // The next call must still get its own answer, 5, so the stale reply that arrived
            // during the wait is dropped, not matched to it.
            assertEquals(5, TestServer.call(obj, "add", 2, 3));
            // A 100 ms sleep stays within the limit and returns its argument.
            assertEquals(100, TestServer.call(obj, "sleep", 100));
            orb.destroy();
        }
    }

    // Sends a LocateRequest for the key and returns the LocateReply's status
    private static int locate(Socket s, String key)
        throws Exception
    {
        LocateRequestHeader request = new LocateRequestHeader();
        // Id 7 must come back unchanged in the LocateReply.
        request.request_id = 7;
        request.object_key = key.getBytes();
        Giop.send(s, MsgType._LocateRequest, out -> LocateRequestHeaderHelper.write(out, request));
        InputStream in = Giop.receive(s);
        // The stream from Giop.receive starts at the message type octet; the ulong size after it
        // is skipped before the LocateReply header.
        assertEquals(MsgType._LocateReply, in.read_octet());
        in.read_ulong();
        org.omg.GIOP.LocateReplyHeader reply = LocateReplyHeaderHelper.read(in);
        assertEquals(7, reply.request_id);
        return reply.locate_status.value();
    }

    @Test
    void locateRequestAnswersWhetherTheKeyIsServed()
        throws Exception
    {
        try(TestServer server = new TestServer("blocking"); Socket s = connect(server.ior))
        {
            // Key 0 is served and key 9 is not.
            assertEquals(LocateStatusType._OBJECT_HERE, locate(s, "0"));
            assertEquals(LocateStatusType._UNKNOWN_OBJECT, locate(s, "9"));
        }
    }

    @Test
    void threadedServerClosesEveryConnectionWithCloseConnection()
        throws Exception
    {
        // Not in try-with-resources, since the test closes the server midway.
        TestServer server = new TestServer("threaded");
        try(Socket s1 = connect(server.ior); Socket s2 = connect(server.ior))
        {
            for(Socket s : new Socket[] { s1, s2 })
                assertEquals(LocateStatusType._OBJECT_HERE, locate(s, "0"));
            // Closing a threaded server must send CloseConnection on each open connection and then
            // close it, so the next read sees end of stream.
            server.close();
            for(Socket s : new Socket[] { s1, s2 })
            {
                assertEquals(MsgType._CloseConnection, Giop.receive(s).read_octet());
                assertEquals(-1, s.getInputStream().read());
            }
        }
    }

    @Test
    void clientRetriesOnANewConnectionAfterCloseConnection()
        throws Exception
    {
        TestServer first = new TestServer("threaded");
        ORB orb = TestServer.client("threaded", -1);
        org.omg.CORBA.Object obj = orb.string_to_object(first.ior);
        assertEquals(5, TestServer.call(obj, "add", 2, 3));
        first.close();
        // Same port, new server: the ORB's old connection received CloseConnection, so this call
        // must go over a new connection.
        try(TestServer second = new TestServer("threaded", TestServer.port(first.ior)))
        {
            assertEquals(7, TestServer.call(obj, "add", 3, 4));
            orb.destroy();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "blocking", "threaded" })
    void serverAnswersNonGiopWithMessageError(String model)
        throws Exception
    {
        try(TestServer server = new TestServer(model); Socket s = connect(server.ior))
        {
            // Twelve octets shaped like a header but with the wrong magic; the server must answer
            // MessageError and close.
            s.getOutputStream().write("XIOP\1\0\0\0\0\0\0\0".getBytes());
            assertEquals(MsgType._MessageError, Giop.receive(s).read_octet());
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    void clientAnswersNonGiopWithMessageError()
        throws Exception
    {
        ORB orb = TestServer.client("blocking", -1);
        // Fake peer on a free local port with backlog 2, so the client reaches a peer that sends
        // garbage.
        try(ServerSocket peer = new ServerSocket(0, 2, java.net.InetAddress.getByName("localhost")))
        {
            org.omg.CORBA.Object obj = Giop.reference(orb, peer.getLocalPort());
            // Each slot gets the type octet of the client's answer; a failure in the thread leaves
            // a 0, which fails the final assertion.
            int[] answers = new int[2];
            Thread garbage = new Thread(() -> {
                try
                {
                    for(int i = 0; i < 2; i++) // The client sends the request again once
                    {
                        Socket s = peer.accept();
                        Giop.receive(s);
                        // Wrong magic GIOX with type octet 1 in place of a reply.
                        s.getOutputStream().write("GIOX\1\0\0\1\0\0\0\0".getBytes());
                        answers[i] = Giop.receive(s).read_octet();
                        s.close();
                    }
                }
                catch(Exception ex) { }
            });
            garbage.start();
            // After the second attempt also meets garbage, the call gives up with COMM_FAILURE.
            assertThrows(org.omg.CORBA.COMM_FAILURE.class, () -> TestServer.call(obj, "add", 1, 2));
            garbage.join();
            assertArrayEquals(new int[] { MsgType._MessageError, MsgType._MessageError }, answers);
        }
        orb.destroy();
    }

    @Test
    void threadedClientTakesTheReplyThatCameBeforeCloseConnection()
        throws Exception
    {
        ORB orb = TestServer.client("threaded", -1);
        try(ServerSocket peer = new ServerSocket(0, 2, java.net.InetAddress.getByName("localhost")))
        {
            org.omg.CORBA.Object obj = Giop.reference(orb, peer.getLocalPort());
            java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
            // Answers each accepted request with result 3 followed by a CloseConnection, counting
            // the requests.
            Thread closer = new Thread(() -> {
                while(true) // Until the peer is closed
                    try(Socket s = peer.accept())
                    {
                        ReplyHeader reply = Giop.reply(Giop.receive(s), ReplyStatusType.NO_EXCEPTION);
                        requests.incrementAndGet();
                        java.io.OutputStream both = new java.io.BufferedOutputStream(s.getOutputStream());
                        both.write(Giop.message(MsgType._Reply, out -> {
                            ReplyHeaderHelper.write(out, reply);
                            // 3 is the sum of the 1 and 2 the client sends.
                            out.write_long(3);
                        }));
                        both.write(Giop.message(MsgType._CloseConnection, out -> { }));
                        both.flush(); // The reply and CloseConnection in one write
                    }
                    catch(Exception ex)
                    {
                        return;
                    }
            });
            closer.start();
            assertEquals(3, TestServer.call(obj, "add", 1, 2));
            // Exactly one request: the client took the reply that came before CloseConnection
            // instead of sending again.
            assertEquals(1, requests.get());
            peer.close();
            closer.join();
        }
        orb.destroy();
    }
}
