/*
 * Util converts byte arrays to and from lowercase hex strings, and moves CORBA system exceptions
 * to and from a stream. An exception goes on the wire as three values, in this order: its
 * repository id string, its minor code as a ulong, and its completion status as a ulong.
 * marshalSystemException writes them in the same order unmarshalSystemException reads them, so the
 * two must change together. The class keeps no state beyond the shared hex digit table.
 */
package com.veltania.CORBA;

import org.omg.CORBA.BAD_CONTEXT;
import org.omg.CORBA.BAD_INV_ORDER;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.FREE_MEM;
import org.omg.CORBA.IMP_LIMIT;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.INTF_REPOS;
import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.INV_FLAG;
import org.omg.CORBA.INV_IDENT;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.INV_POLICY;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.NO_MEMORY;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.PERSIST_STORE;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSACTION_REQUIRED;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Package-private and final, with only static helpers, so callers outside this package cannot
 * reach it.
 */
final class Util {

    /**
     * A character's index in this table is its nibble value, so charAt encodes a nibble and
     * indexOf decodes one. Only lowercase digits are present, which is why asciiToOctets
     * lowercases its input first.
     */
    private static final String asciiToHex = "0123456789abcdef";

    /**
     * Converts an octet array of length <code>len</code> to an ascii string
     * representative. Example: {87, 255} will be converted to "57ff".
     *
     * @param octets an octet array to be converted.
     * @param len    length of the octet array.
     * @return an ascii String representative of the octet array.
     **/

    static String octetsToAscii(byte[] octets, int len) {

        // With len 0, or a negative len, the loop never runs and this empty string is returned.
        // Each += builds a new String, so cost grows with the square of len.
        String ascii = new String();

        // Asking for more bytes than the array holds throws InternalError here, instead of an
        // index error inside the loop.
        if (len > octets.length) {

            throw new InternalError();
        }

        for (int i = 0; i < len; i++) {

            // The byte is signed, so >> copies the sign bit, and the 0x0F mask is needed to keep
            // only the high nibble. For 87, 87 >> 4 = 5 and 87 & 15 = 7, giving "57". For (byte)
            // 0xff (-1), -1 >> 4 is still -1, and -1 & 0x0F = 15, giving 'f'.
            ascii += asciiToHex.charAt((octets[i] >> 4) & 0x0F);
            ascii += asciiToHex.charAt(octets[i] & 0x0F);
        }

        return ascii;
    }

    /**
     * Converts an ascii string representative to an octet array.
     * Example: "57ff" will be converted to {87, 255}.
     * For internal use only.
     *
     * @param ascii an ascii String representative of the octet array.
     * @return an octet array or <code>null</code> if the operation failed.
     **/

    static byte[] asciiToOctets(String ascii) {

        // Each byte needs exactly two characters, so odd lengths are rejected. An empty string
        // passes this check and yields an empty array.
        if (ascii.length() % 2 != 0) {

            return null;
        }

        byte[] octets = new byte[ascii.length() / 2];
        // Lowercasing lets "57FF" decode the same as "57ff", because the table holds only
        // lowercase digits.
        ascii = ascii.toLowerCase();

        int charptr = 0;

        for (int i = 0; i < octets.length; i++) {

            int high, low;

            // Each pass consumes two characters through charptr. If the high digit is invalid, ||
            // short-circuits and the low character is never read. Any character outside the table,
            // such as 'g' or a space, makes the whole result null.
            if ((high = asciiToHex.indexOf(ascii.charAt(charptr++))) == -1 ||
                    (low = asciiToHex.indexOf(ascii.charAt(charptr++))) == -1) {

                return null;
            }

            // high * 16 + low is in 0..255, and the byte cast wraps values above 127. For "ff", 15
            // * 16 + 15 = 255, which is stored as -1. For "57" it is 5 * 16 + 7 = 87.
            octets[i] = (byte) (high * 16 + low);
        }

        return octets;
    }

    /**
     * Unmarshall a CORBA system exeception.
     *
     * @param is The <code>InputStream</code> from which unmarshalling is
     *           done.
     **/

    static SystemException unmarshalSystemException(InputStream is) {

        // The reads must keep this order, repository id, then minor code, then status, to match
        // what marshalSystemException writes.
        String name = is.read_string();
        // The ulong arrives in a Java int, so minor codes above Integer.MAX_VALUE appear as
        // negative numbers. The bits are unchanged, and marshalSystemException writes them back as
        // they are.
        int minor = is.read_ulong();
        // A status value outside the known range raises BAD_PARAM before any exception object is
        // built.
        CompletionStatus completed = CompletionStatus.from_int(is.read_ulong());

        // Ids are matched by exact, case-sensitive string equality, tested in order. The first
        // match builds that exception type with the minor code and status read above.
        if (name.equals("IDL:omg.org/CORBA/BAD_PARAM:1.0")) {

            return new BAD_PARAM(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/NO_MEMORY:1.0")) {

            return new NO_MEMORY(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/IMP_LIMIT:1.0")) {

            return new IMP_LIMIT(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/COMM_FAILURE:1.0")) {

            return new COMM_FAILURE(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/INV_OBJREF:1.0")) {

            return new INV_OBJREF(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/NO_PERMISSION:1.0")) {

            return new NO_PERMISSION(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/INTERNAL:1.0")) {

            return new INTERNAL(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/MARSHAL:1.0")) {

            return new MARSHAL(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/INITIALIZE:1.0")) {

            return new INITIALIZE(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/NO_IMPLEMENT:1.0")) {

            return new NO_IMPLEMENT(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/BAD_TYPECODE:1.0")) {

            return new BAD_TYPECODE(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/BAD_OPERATION:1.0")) {

            return new BAD_OPERATION(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/NO_RESOURCES:1.0")) {

            return new NO_RESOURCES(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/NO_RESPONSE:1.0")) {

            return new NO_RESPONSE(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/PERSIST_STORE:1.0")) {

            return new PERSIST_STORE(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/BAD_INV_ORDER:1.0")) {

            return new BAD_INV_ORDER(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/TRANSIENT:1.0")) {

            return new TRANSIENT(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/FREE_MEM:1.0")) {

            return new FREE_MEM(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/INV_IDENT:1.0")) {

            return new INV_IDENT(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/INV_FLAG:1.0")) {

            return new INV_FLAG(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/INTF_REPOS:1.0")) {

            return new INTF_REPOS(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/BAD_CONTEXT:1.0")) {

            return new BAD_CONTEXT(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/OBJ_ADAPTER:1.0")) {

            return new OBJ_ADAPTER(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/DATA_CONVERSION:1.0")) {

            return new DATA_CONVERSION(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0")) {

            return new OBJECT_NOT_EXIST(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/TRANSACTION_REQUIRED:1.0")) {

            return new TRANSACTION_REQUIRED(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/TRANSACTION_ROLLEDBACK:1.0")) {

            return new TRANSACTION_ROLLEDBACK(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/INVALID_TRANSACTION:1.0")) {

            return new INVALID_TRANSACTION(minor, completed);

        } else if (name.equals("IDL:omg.org/CORBA/INV_POLICY:1.0")) {

            return new INV_POLICY(minor, completed);

        } else {

            // Any id with no branch above lands here, including "IDL:omg.org/CORBA/UNKNOWN:1.0"
            // itself and ids for exception types this method does not list. The minor code and
            // status are kept.
            return new UNKNOWN(minor, completed);
        }
    }

    /**
     * Unmarshall a CORBA system exception and throws it.
     *
     * @param is The <code>InputStream</code> from which unmarshalling is
     *           done.
     **/

    static void unmarshalSystemExceptionThrow(InputStream is) {
        // SystemException is unchecked, so it can be thrown without a throws clause. This method
        // never returns normally. Any error raised while reading the stream propagates instead of
        // the decoded exception.
        throw unmarshalSystemException(is);
    }

    /**
     * Marshal a CORBA system exeception.
     *
     * @param os The <code>OutputStream</code> into which marshalling is
     *           done.
     * @param ex The exception to be marshalled.
     **/

    static void marshalSystemException(OutputStream os, SystemException ex) {

        // The match uses the runtime class's exact name. An instance of a subclass of, say,
        // BAD_PARAM has a different name and is written as UNKNOWN.
        String name = ex.getClass().getName();

        // Each branch writes the repository id that unmarshalSystemException maps back to the same
        // class. A round trip therefore restores the type for every class listed here.
        if (name.equals("org.omg.CORBA.BAD_PARAM")) {
            os.write_string("IDL:omg.org/CORBA/BAD_PARAM:1.0");
        } else if (name.equals("org.omg.CORBA.NO_MEMORY")) {
            os.write_string("IDL:omg.org/CORBA/NO_MEMORY:1.0");
        } else if (name.equals("org.omg.CORBA.IMP_LIMIT")) {
            os.write_string("IDL:omg.org/CORBA/IMP_LIMIT:1.0");
        } else if (name.equals("org.omg.CORBA.COMM_FAILURE")) {
            os.write_string("IDL:omg.org/CORBA/COMM_FAILURE:1.0");
        } else if (name.equals("org.omg.CORBA.INV_OBJREF")) {
            os.write_string("IDL:omg.org/CORBA/INV_OBJREF:1.0");
        } else if (name.equals("org.omg.CORBA.NO_PERMISSION")) {
            os.write_string("IDL:omg.org/CORBA/NO_PERMISSION:1.0");
        } else if (name.equals("org.omg.CORBA.INTERNAL")) {
            os.write_string("IDL:omg.org/CORBA/INTERNAL:1.0");
        } else if (name.equals("org.omg.CORBA.MARSHAL")) {
            os.write_string("IDL:omg.org/CORBA/MARSHAL:1.0");
        } else if (name.equals("org.omg.CORBA.INITIALIZE")) {
            os.write_string("IDL:omg.org/CORBA/INITIALIZE:1.0");
        } else if (name.equals("org.omg.CORBA.NO_IMPLEMENT")) {
            os.write_string("IDL:omg.org/CORBA/NO_IMPLEMENT:1.0");
        } else if (name.equals("org.omg.CORBA.BAD_TYPECODE")) {
            os.write_string("IDL:omg.org/CORBA/BAD_TYPECODE:1.0");
        } else if (name.equals("org.omg.CORBA.BAD_OPERATION")) {
            os.write_string("IDL:omg.org/CORBA/BAD_OPERATION:1.0");
        } else if (name.equals("org.omg.CORBA.NO_RESOURCES")) {
            os.write_string("IDL:omg.org/CORBA/NO_RESOURCES:1.0");
        } else if (name.equals("org.omg.CORBA.NO_RESPONSE")) {
            os.write_string("IDL:omg.org/CORBA/NO_RESPONSE:1.0");
        } else if (name.equals("org.omg.CORBA.PERSIST_STORE")) {
            os.write_string("IDL:omg.org/CORBA/PERSIST_STORE:1.0");
        } else if (name.equals("org.omg.CORBA.BAD_INV_ORDER")) {
            os.write_string("IDL:omg.org/CORBA/BAD_INV_ORDER:1.0");
        } else if (name.equals("org.omg.CORBA.TRANSIENT")) {
            os.write_string("IDL:omg.org/CORBA/TRANSIENT:1.0");
        } else if (name.equals("org.omg.CORBA.FREE_MEM")) {
            os.write_string("IDL:omg.org/CORBA/FREE_MEM:1.0");
        } else if (name.equals("org.omg.CORBA.INV_IDENT")) {
            os.write_string("IDL:omg.org/CORBA/INV_IDENT:1.0");
        } else if (name.equals("org.omg.CORBA.INV_FLAG")) {
            os.write_string("IDL:omg.org/CORBA/INV_FLAG:1.0");
        } else if (name.equals("org.omg.CORBA.INTF_REPOS")) {
            os.write_string("IDL:omg.org/CORBA/INTF_REPOS:1.0");
        } else if (name.equals("org.omg.CORBA.BAD_CONTEXT")) {
            os.write_string("IDL:omg.org/CORBA/BAD_CONTEXT:1.0");
        } else if (name.equals("org.omg.CORBA.OBJ_ADAPTER")) {
            os.write_string("IDL:omg.org/CORBA/OBJ_ADAPTER:1.0");
        } else if (name.equals("org.omg.CORBA.DATA_CONVERSION")) {
            os.write_string("IDL:omg.org/CORBA/DATA_CONVERSION:1.0");
        } else if (name.equals("org.omg.CORBA.OBJECT_NOT_EXIST")) {
            os.write_string("IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0");
        } else if (name.equals("org.omg.CORBA.TRANSACTION_REQUIRED")) {
            os.write_string("IDL:omg.org/CORBA/TRANSACTION_REQUIRED:1.0");
        } else if (name.equals("org.omg.CORBA.TRANSACTION_ROLLEDBACK")) {
            os.write_string("IDL:omg.org/CORBA/TRANSACTION_ROLLEDBACK:1.0");
        } else if (name.equals("org.omg.CORBA.INVALID_TRANSACTION")) {
            os.write_string("IDL:omg.org/CORBA/INVALID_TRANSACTION:1.0");
        } else if (name.equals("org.omg.CORBA.INV_POLICY")) {
            os.write_string("IDL:omg.org/CORBA/INV_POLICY:1.0");
        } else {
            // Every class not listed above is sent as UNKNOWN. That includes UNKNOWN itself and
            // any SystemException subclass defined elsewhere. The receiver then rebuilds it as
            // UNKNOWN in its final else branch.
            os.write_string("IDL:omg.org/CORBA/UNKNOWN:1.0");
        }

        // The minor code and status follow the id, in the order unmarshalSystemException reads
        // them. value() returns the status's integer code, and CompletionStatus.from_int on the
        // reading side turns that code back into the same status.
        os.write_ulong(ex.minor);
        os.write_ulong(ex.completed.value());
    }
}
