/*
 * Runs end-to-end calls through a TestServer and client ORBs: sequential clients on a blocking
 * server, two clients at once on a threaded server, with a check that destroying the ORBs stops
 * their worker threads, and the round trip of stringified references.
 */
package com.veltania.CORBA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Two-way calls between a client ORB and a BOA, in both concurrency models,
 * and the stringified references they go through.
 */
class CallTest
{
    // Whether client worker threads still run after a grace period
    private static boolean clientThreadsAlive()
        throws InterruptedException
    {
        // Up to 50 checks 20 ms apart, about one second, before concluding that threads whose
        // names contain Client: are still running.
        for(int i = 0; i < 50; i++)
        {
            if(Thread.getAllStackTraces().keySet().stream()
               .noneMatch(t -> t.getName().contains("Client:") && t.isAlive()))
                return false;
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    void blockingServerServesClientsOneAfterAnother()
        throws Exception
    {
        try(TestServer server = new TestServer("blocking"))
        {
            // Two clients in turn, each destroyed before the next, so the blocking server must
            // take a new connection after the old one ends.
            for(int i = 0; i < 2; i++)
            {
                ORB orb = TestServer.client("blocking", -1);
                org.omg.CORBA.Object obj = orb.string_to_object(server.ior);
                assertEquals(5, TestServer.call(obj, "add", 2, 3));
                // With i = 0 this is 40 + 2 = 42, and with i = 1 it is 40 + 3 = 43.
                assertEquals(42 + i, TestServer.call(obj, "add", 40, 2 + i));
                orb.destroy();
            }
        }
    }

    @Test
    void threadedServerServesClientsAtOnce()
        throws Exception
    {
        try(TestServer server = new TestServer("threaded"))
        {
            ORB orb1 = TestServer.client("threaded", -1);
            ORB orb2 = TestServer.client("threaded", -1);
            org.omg.CORBA.Object obj1 = orb1.string_to_object(server.ior);
            org.omg.CORBA.Object obj2 = orb2.string_to_object(server.ior);
            assertEquals(5, TestServer.call(obj1, "add", 2, 3));
            assertEquals(7, TestServer.call(obj2, "add", 3, 4));
            assertEquals(9, TestServer.call(obj1, "add", 4, 5));
            // Threaded clients keep worker threads while their ORBs live; after destroy none
            // should remain.
            assertTrue(clientThreadsAlive());
            orb1.destroy();
            orb2.destroy();
            assertFalse(clientThreadsAlive());
        }
    }

    @Test
    void stringifiedReferenceRoundTrip()
        throws Exception
    {
        try(TestServer server = new TestServer("blocking"))
        {
            ORB orb = TestServer.client("blocking", -1);
            assertTrue(server.ior.startsWith("IOR:"));
            org.omg.CORBA.Object obj = orb.string_to_object(server.ior);
            assertEquals(server.ior, orb.object_to_string(obj));
            // A null reference must also stringify to something that parses back to null.
            assertNull(orb.string_to_object(orb.object_to_string(null)));
            // Each bad string raises BAD_PARAM: a single hex digit, non-hex digits, no IOR:
            // prefix, an empty body, and a valid reference cut to 40 characters.
            for(String bad : new String[] { "IOR:0", "IOR:00zz", "00000000", "IOR:", server.ior.substring(0, 40) })
                assertThrows(org.omg.CORBA.BAD_PARAM.class, () -> orb.string_to_object(bad));
            orb.destroy();
        }
    }
}
