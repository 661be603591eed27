/*
 * Object adapter that gives each servant made ready an object key and an IIOP reference, and
 * serves requests arriving on one acceptor. obj_is_ready builds the IOR and stores the servant
 * under its key. impl_is_ready serves until deactivate_impl is called. _OB_dispatch finds the
 * servant for an incoming key and calls its InvokeHandler. ORB.conc_model decides whether
 * connections are served one at a time on the calling thread or by a threaded starter.
 * deactivated_ is shared between the serving thread and the thread that deactivates, and it is
 * only touched under the BOA's lock.
 */
package com.veltania.CORBA;

import com.veltania.OCI.IIOP.Acceptor_impl;

import java.util.Hashtable;
import java.util.Properties;

import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The object adapter: serves the objects made ready on one IIOP endpoint.
 *
 * Properties: veltania.boa.host (default localhost) and veltania.boa.port
 * (default 0: a free port).
 **/
public final class BOA
{
    BOA(ORB orb, Properties props)
    {
        orb_ = orb;
        // The acceptor is created here, so its host and port are known before obj_is_ready writes
        // them into a reference.
        acceptor_ = new Acceptor_impl(
            ORB._OB_property(props, "veltania.boa.host", "localhost"),
            Integer.parseInt(ORB._OB_property(props, "veltania.boa.port", "0")));
        // impl_is_ready tests the same model again, so the starter chosen here and the serving
        // loop stay matched only if the model does not change in between.
        if(ORB.conc_model() == ORB.Blocking)
            starter_ = new GIOPServerStarterBlocking(this, acceptor_, true);
        else
            starter_ = new GIOPServerStarterThreaded(this, acceptor_, true);
    }

    //
    // The servant, an ObjectImpl that implements InvokeHandler, gets an
    // object key and a Delegate whose IOR has an IIOP profile of this BOA
    //
    public synchronized void obj_is_ready(org.omg.CORBA.Object obj)
    {
        ObjectImpl servant = (ObjectImpl)obj;
        // Keys are the decimal count of servants so far: the first servant gets "0", the second
        // "1". Servants are never removed, so keys do not repeat.
        byte[] key = String.valueOf(servants_.size()).getBytes();

        // The profile body is a CDR encapsulation of IIOP 1.0 profile data: byte-order flag,
        // version, host, port and object key.
        OutputStream out = new OutputStream(64);
        out.write_boolean(false); // Big-endian encapsulation
        out.write_octet((byte)1); // Version 1.0
        out.write_octet((byte)0);
        out.write_string(acceptor_.host());
        out.write_ushort(acceptor_.port());
        org.omg.CORBA.OctetSeqHelper.write(out, key);

        // Only the count_ bytes actually written become profile data, not the spare capacity of
        // the buffer.
        org.omg.IOP.TaggedProfile profile = new org.omg.IOP.TaggedProfile(
            org.omg.IOP.TAG_INTERNET_IOP.value,
            java.util.Arrays.copyOf(out.buf_, out.count_));
        // The reference's type id is the first entry of _ids, which Delegate.is_a answers without
        // a remote call.
        servant._set_delegate(new Delegate(orb_, new org.omg.IOP.IOR(
            servant._ids()[0], new org.omg.IOP.TaggedProfile[] { profile })));
        // The key is stored as a String so that lookups compare contents; a byte[] key would be
        // compared by identity and never found again.
        servants_.put(new String(key), servant);
    }

    //
    // Serves until deactivate_impl(); the blocking model serves one
    // connection after another
    //
    public void impl_is_ready()
    {
        // In the blocking model this thread is the server. Each startWorker call serves one
        // connection, and a SystemException ends only that connection, not the loop.
        if(ORB.conc_model() == ORB.Blocking)
        {
            while(!deactivated())
            {
                try
                {
                    starter_.startWorker();
                }
                catch(org.omg.CORBA.SystemException ex)
                {
                    // The connection is gone, or the acceptor shut down
                }
            }
        }
        else
        {
            // In the threaded model the starter's threads do the serving. This thread only waits
            // for deactivate_impl's notifyAll and rechecks the flag after every wakeup, including
            // an interrupt.
            synchronized(this)
            {
                while(!deactivated_)
                {
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException ex) { }
                }
            }
        }
        // Reached only after deactivation, in either model.
        starter_._destroy();
    }

    public synchronized void deactivate_impl()
    {
        // Setting the flag and notifying under the lock wakes the threaded wait. Shutting down the
        // acceptor ends a blocking startWorker, so the loop gets to see the flag.
        deactivated_ = true;
        notifyAll();
        acceptor_.shutdown();
    }

    /**
     * Synchronized so the blocking loop sees a flag that was set by another thread.
     */
    private synchronized boolean deactivated()
    {
        return deactivated_;
    }

    ObjectImpl _OB_find(byte[] key)
    {
        return (ObjectImpl)servants_.get(new String(key));
    }

    ORB _OB_orb()
    {
        return orb_;
    }

    //
    // Dispatches to the servant of the key; out is null for a oneway call
    //
    DispatchStatus _OB_dispatch(byte[] key, String operation,
                                InputStream in, OutputStream out)
    {
        ObjectImpl servant = _OB_find(key);
        // An unknown key gives NoSuchObject and nothing is written to the reply.
        if(servant == null)
            return DispatchStatus.NoSuchObject;

        // For a oneway call, a scratch stream takes the servant's reply and is then dropped, so
        // servants are written the same way whether or not the caller waits.
        final OutputStream reply = out != null ? out : new OutputStream(64);
        reply.fullORB_ = orb_;
        // _is_a and _non_existent are answered by the BOA itself: _is_a tests the requested id
        // against every entry of _ids, and a servant that was found is never non-existent.
        if(operation.equals("_is_a"))
        {
            reply.write_boolean(java.util.Arrays.asList(servant._ids())
                                .contains(in.read_string()));
            return DispatchStatus.Done;
        }
        if(operation.equals("_non_existent"))
        {
            reply.write_boolean(false);
            return DispatchStatus.Done;
        }

        // A one-element array lets the anonymous handler record that createExceptionReply was
        // called; both of the handler's methods hand out the same reply stream.
        final boolean[] userException = new boolean[1];
        ((InvokeHandler)servant)._invoke(operation, in, new ResponseHandler()
            {
                public org.omg.CORBA.portable.OutputStream createReply()
                {
                    return reply;
                }

                public org.omg.CORBA.portable.OutputStream createExceptionReply()
                {
                    userException[0] = true;
                    return reply;
                }
            });
        return userException[0] ? DispatchStatus.UserException
                                : DispatchStatus.Done;
    }

    private ORB orb_;
    private Acceptor_impl acceptor_;
    private GIOPServerStarter starter_;
    /**
     * Hashtable synchronizes each get and put itself, so _OB_find can read it without holding the
     * BOA's lock.
     */
    private Hashtable servants_ = new Hashtable();
    private boolean deactivated_;
}
