/*
 * Exercises the dynamic invocation interface against a TestServer in both the blocking and
 * threaded concurrency models. Each test starts a server, makes a client ORB with
 * TestServer.client, turns the server's stringified reference into an object, and builds Requests
 * through the request helper. The cases cover deferred sends with polling and waiting, synchronous
 * invoke with an out argument, a user exception reported in the environment, a oneway send, and a
 * client timeout that turns a late reply into NO_RESPONSE. Each test destroys its client ORB
 * inside the try, so the server's close runs afterwards.
 */
package com.veltania.CORBA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.omg.CORBA.Request;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.UnknownUserException;

/**
 * Calls through the dynamic invocation interface, in both client models.
 */
@Timeout(60)
class DiiTest
{
    /**
     * Builds a Request for op whose in arguments are the given ints as IDL longs, in order. The
     * return type is set to tk_long before any send, so return_value can be extracted as a long.
     */
    private static Request request(ORB orb, org.omg.CORBA.Object obj, String op, int... args)
    {
        Request request = obj._request(op);
        for(int arg : args)
            request.add_in_arg().insert_long(arg);
        request.set_return_type(orb.get_primitive_tc(TCKind.tk_long));
        return request;
    }

    @ParameterizedTest
    @ValueSource(strings = { "blocking", "threaded" })
    void deferredCall(String model)
        throws Exception
    {
        try(TestServer server = new TestServer(model))
        {
            ORB orb = TestServer.client(model, -1);
            org.omg.CORBA.Object obj = orb.string_to_object(server.ior);
            Request held = request(orb, obj, "hold", 20, 22);
            held.send_deferred();
            Thread.sleep(200);
            // "hold" blocks in the servant on a semaphore with no permits, so after 200 ms the
            // reply cannot have come and poll_response must be false.
            assertFalse(held.poll_response());
            // One permit lets the servant add 20 and 22. The loop then polls every 10 ms, for up
            // to 10 seconds, before get_response.
            server.servant.held.release();
            long end = System.currentTimeMillis() + 10000;
            while(!held.poll_response() && System.currentTimeMillis() < end)
                Thread.sleep(10);
            held.get_response();
            assertEquals(42, held.return_value().extract_long());

            Request waited = request(orb, obj, "sleep", 200);
            waited.send_deferred();
            // Here get_response blocks without polling until the servant has slept 200 ms and
            // echoed 200.
            waited.get_response();
            assertEquals(200, waited.return_value().extract_long());

            Request denied = request(orb, obj, "deny");
            denied.send_deferred();
            // With a deferred request, the servant's NO_PERMISSION surfaces from get_response, not
            // from send_deferred.
            assertThrows(org.omg.CORBA.NO_PERMISSION.class, denied::get_response);
            orb.destroy();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "blocking", "threaded" })
    void invokeAndOneway(String model)
        throws Exception
    {
        try(TestServer server = new TestServer(model))
        {
            ORB orb = TestServer.client(model, -1);
            org.omg.CORBA.Object obj = orb.string_to_object(server.ior);
            Request divide = request(orb, obj, "divide", 7, 2);
            // 7 divided by 2 returns 3 and leaves 1 in the out argument rest. The Any's type must
            // be tk_long before invoke, so that the reply's second long fills it.
            org.omg.CORBA.Any rest = divide.add_named_out_arg("rest");
            rest.type(orb.get_primitive_tc(TCKind.tk_long));
            divide.invoke();
            assertEquals(3, divide.return_value().extract_long());
            assertEquals(1, rest.extract_long());
            assertEquals(null, divide.env().exception());

            // With a divisor of 0 invoke does not throw. The environment holds an
            // UnknownUserException whose Any carries the DivByZero repository id.
            Request byZero = request(orb, obj, "divide", 7, 0);
            byZero.invoke();
            UnknownUserException ex = (UnknownUserException)byZero.env().exception();
            assertEquals("IDL:Test/DivByZero:1.0", ex.except.type().id());

            // Built directly because "note" takes a string and has no result. send_oneway gets no
            // reply, so the test waits up to 10 seconds on the servant's notes queue.
            Request note = obj._request("note");
            note.add_in_arg().insert_string("dynamic");
            note.send_oneway();
            assertEquals("dynamic", server.servant.notes.poll(10, TimeUnit.SECONDS));
            orb.destroy();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { "blocking", "threaded" })
    void deferredReplyTooLateRaisesNoResponse(String model)
        throws Exception
    {
        try(TestServer server = new TestServer(model))
        {
            // A client timeout of 500 against a 1000 ms sleep in the servant makes get_response
            // raise NO_RESPONSE.
            ORB orb = TestServer.client(model, 500);
            Request late = request(orb, orb.string_to_object(server.ior), "sleep", 1000);
            late.send_deferred();
            assertThrows(org.omg.CORBA.NO_RESPONSE.class, late::get_response);
            orb.destroy();
        }
    }
}
