/*
 * Checks the org.omg.CORBA helper classes, for object references and for system exceptions,
 * against this ORB. The helpers share no common type, so call finds each helper class by name and
 * invokes its static method reflectively. The reference test serves a TestServant that claims the
 * Test id plus every interface repository id under test, so narrow succeeds on it and gives null
 * for the default servant. Each helper's id, type, narrow, write/read and insert/extract are then
 * checked. The exception test round-trips each exception's minor code and completion status
 * through streams and Anys.
 */
package com.veltania.CORBA;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * The org.omg.CORBA helpers, through this ORB.
 */
@Timeout(60)
class HelperTest
{
    // Calls the helper's static method of that name
    private static Object call(String helper, String method, Object... args)
        throws Exception
    {
        // The first public method whose name matches is invoked, whatever its parameter types.
        for(Method m : Class.forName("org.omg.CORBA." + helper + "Helper").getMethods())
            if(m.getName().equals(method))
                try
                {
                    return m.invoke(null, args);
                }
                catch(InvocationTargetException ex)
                {
                    // Unwrapping the cause lets assertThrows see the helper's own BAD_OPERATION or
                    // MARSHAL rather than the reflection wrapper.
                    throw (Exception)ex.getCause();
                }
        // Reached only when no public method of the helper has that name.
        throw new NoSuchMethodException(method);
    }

    @Test
    void referenceHelpers()
        throws Exception
    {
        String[] names = { "OperationDef", "PrimitiveDef", "Repository", "SequenceDef",
                           "StringDef", "StructDef", "TypedefDef", "UnionDef" };
        // ids[0] keeps the Test id that the default servant has, and ids[i + 1] lines up with
        // names[i]. For example, names[1] "PrimitiveDef" gives ids[2]
        // "IDL:omg.org/CORBA/PrimitiveDef:1.0".
        String[] ids = new String[names.length + 1];
        ids[0] = "IDL:Test:1.0";
        for(int i = 0; i < names.length; i++)
            ids[i + 1] = "IDL:omg.org/CORBA/" + names[i] + ":1.0";
        try(TestServer server = new TestServer("blocking"))
        {
            ORB orb = TestServer.client("blocking", -1);
            // The second servant is made ready on the same BOA and supports all nine ids, while
            // the server's own servant has only the Test id.
            org.omg.CORBA.Object supporting = orb.string_to_object(server.ready(new TestServant(ids)));
            org.omg.CORBA.Object other = orb.string_to_object(server.ior);
            org.omg.CORBA.Any number = orb.create_any();
            number.insert_long(1);
            for(int i = 0; i < names.length; i++)
            {
                String name = names[i];
                assertEquals(ids[i + 1], call(name, "id"));
                org.omg.CORBA.TypeCode type = (org.omg.CORBA.TypeCode)call(name, "type");
                assertEquals(TCKind._tk_objref, type.kind().value());
                assertEquals(ids[i + 1], type.id());
                assertEquals(name, type.name());

                // narrow must give the helper's stub class sharing the reference's delegate. It
                // gives null for an object without the interface and for a null argument.
                Object stub = call(name, "narrow", supporting);
                assertEquals("org.omg.CORBA._" + name + "Stub", stub.getClass().getName());
                assertSame(((ObjectImpl)supporting)._get_delegate(), ((ObjectImpl)stub)._get_delegate());
                assertNull(call(name, "narrow", other));
                // The cast makes varargs pass one null argument rather than a null array.
                assertNull(call(name, "narrow", (Object)null));

                OutputStream out = orb.create_output_stream();
                call(name, "write", out, stub);
                Object read = call(name, "read", out.create_input_stream());
                // Read and extracted references are new stubs, so they are compared through their
                // stringified form.
                assertEquals(orb.object_to_string(supporting), orb.object_to_string((ObjectImpl)read));

                org.omg.CORBA.Any any = orb.create_any();
                call(name, "insert", any, stub);
                Object extracted = call(name, "extract", any);
                assertEquals(orb.object_to_string(supporting), orb.object_to_string((ObjectImpl)extracted));
                // An Any holding a long is not of the reference type, so extract must raise
                // BAD_OPERATION.
                assertThrows(BAD_OPERATION.class, () -> call(name, "extract", number));
            }
            // The stub's bound attribute becomes a "_get_bound" request, which the servant answers
            // with 7.
            assertEquals(7, org.omg.CORBA.StringDefHelper.narrow(supporting).bound());
            orb.destroy();
        }
    }

    @Test
    void exceptionHelpers()
        throws Exception
    {
        String[] names = { "PERSIST_STORE", "TRANSACTION_REQUIRED", "TRANSIENT", "UNKNOWN" };
        // The exceptions are only marshalled, so a default ORB from init() is enough and no server
        // is started.
        ORB orb = (ORB)org.omg.CORBA.ORB.init();
        org.omg.CORBA.Any number = orb.create_any();
        number.insert_long(1);
        for(int i = 0; i < names.length; i++)
        {
            String name = names[i];
            org.omg.CORBA.TypeCode type = (org.omg.CORBA.TypeCode)call(name, "type");
            assertEquals(TCKind._tk_except, type.kind().value());
            assertEquals("IDL:omg.org/CORBA/" + name + ":1.0", type.id());
            assertEquals(name, type.name());

            // Each exception class is built reflectively with minor -9 and COMPLETED_MAYBE, and
            // both are checked after every round trip.
            SystemException ex = (SystemException)Class.forName("org.omg.CORBA." + name)
                .getConstructor(int.class, CompletionStatus.class)
                .newInstance(-9, CompletionStatus.COMPLETED_MAYBE);
            OutputStream out = orb.create_output_stream();
            call(name, "write", out, ex);
            SystemException read = (SystemException)call(name, "read", out.create_input_stream());
            assertEquals(ex.getClass(), read.getClass());
            assertEquals(-9, read.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, read.completed);
            // The stream holds this exception's repository id. Reading it with the next name's
            // helper, wrapping from the last name to the first, must raise MARSHAL.
            String another = names[(i + 1) % names.length];
            assertThrows(MARSHAL.class, () -> call(another, "read", out.create_input_stream()));

            org.omg.CORBA.Any any = orb.create_any();
            call(name, "insert", any, ex);
            SystemException extracted = (SystemException)call(name, "extract", any);
            assertEquals(ex.getClass(), extracted.getClass());
            assertEquals(-9, extracted.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, extracted.completed);
            // Writing the Any's value and reading it with the helper shows that insert stored the
            // exception in the same marshalled form that write produces.
            OutputStream marshalled = orb.create_output_stream();
            any.write_value(marshalled);
            read = (SystemException)call(name, "read", marshalled.create_input_stream());
            assertEquals(-9, read.minor);
            assertEquals(CompletionStatus.COMPLETED_MAYBE, read.completed);
            assertThrows(BAD_OPERATION.class, () -> call(name, "extract", number));
        }
    }
}
