/*
 * Keeps an Any's value as CDR bytes in one of this ORB's OutputStreams, together with the TypeCode
 * that says how to read those bytes. Each insert_ method sets the TypeCode for its primitive kind
 * and writes into a fresh stream from create_output_stream, which replaces the stored value. Each
 * extract_ method checks that the kind matches and then reads back through create_input_stream.
 * _OB_copy walks a TypeCode to move one value from one stream to another, and read_value,
 * write_value and equal are all built on it.
 */
package com.veltania.CORBA;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;

/**
 * A value kept as CDR in this ORB's streams, with its TypeCode.
 **/
final class Any extends org.omg.CORBA.Any
{
    /**
     * A new Any holds tk_null and an empty value stream, so create_input_stream works on an Any
     * nothing was inserted into.
     */
    Any(ORB orb)
    {
        orb_ = orb;
        type_ = orb.get_primitive_tc(TCKind.tk_null);
        create_output_stream();
    }

    //
    // Copies a value of the TypeCode from in to out
    //
    static void _OB_copy(org.omg.CORBA.portable.InputStream in,
                         org.omg.CORBA.portable.OutputStream out,
                         org.omg.CORBA.TypeCode tc)
    {
        // The value is copied by typed reads and writes rather than as raw bytes, so each field is
        // realigned for its position in the target stream.
        switch(tc.kind().value())
        {
        case TCKind._tk_null:
        case TCKind._tk_void:
            break;
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short(in.read_short());
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        // An enum travels in CDR as its ulong ordinal, so it is copied like a long.
        case TCKind._tk_enum:
            out.write_long(in.read_long());
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(in.read_longlong());
            break;
        case TCKind._tk_float:
            out.write_float(in.read_float());
            break;
        case TCKind._tk_double:
            out.write_double(in.read_double());
            break;
        case TCKind._tk_boolean:
            out.write_boolean(in.read_boolean());
            break;
        case TCKind._tk_char:
            out.write_char(in.read_char());
            break;
        case TCKind._tk_octet:
            out.write_octet(in.read_octet());
            break;
        case TCKind._tk_string:
            out.write_string(in.read_string());
            break;
        case TCKind._tk_objref:
            out.write_Object(in.read_Object());
            break;
        // An exception is its repository id string followed by its members in order, and each
        // member is copied by recursing on its own TypeCode.
        case TCKind._tk_except:
            out.write_string(in.read_string());
            try
            {
                for(int i = 0; i < tc.member_count(); i++)
                    _OB_copy(in, out, tc.member_type(i));
            }
            catch(BadKind | Bounds ex)
            {
                // If member_count or member_type fails, the TypeCode cannot describe its members;
                // this is reported as BAD_TYPECODE rather than as a checked exception.
                throw new BAD_TYPECODE();
            }
            break;
        // Every kind not listed above, such as struct, sequence, any or TypeCode, raises
        // BAD_TYPECODE.
        default:
            throw new BAD_TYPECODE();
        }
    }

    /**
     * Sets the TypeCode to the primitive kind and returns a new, empty value stream, so the
     * previous value is dropped before the caller writes the new one.
     */
    private org.omg.CORBA.portable.OutputStream insert(TCKind kind)
    {
        type_ = orb_.get_primitive_tc(kind);
        return create_output_stream();
    }

    private org.omg.CORBA.portable.InputStream extract(TCKind kind)
    {
        // Only the kinds are compared, so any TypeCode of the same kind passes; a mismatch raises
        // BAD_OPERATION, and so does extracting from a fresh tk_null Any.
        if(type_.kind().value() != kind.value())
            throw new BAD_OPERATION();
        return create_input_stream();
    }

    /**
     * Two Anys are equal when their TypeCodes are equal and their values give the same CDR bytes
     * once written into fresh streams. For example, long 5 and long 5 compare equal, while long 5
     * and ulong 5 already fail at the TypeCode test.
     */
    public boolean equal(org.omg.CORBA.Any any)
    {
        if(!type_.equal(any.type()))
            return false;
        OutputStream mine = new OutputStream(64);
        OutputStream other = new OutputStream(64);
        write_value(mine);
        any.write_value(other);
        // Only the first count_ bytes of each buffer are compared, because buf_ may have spare
        // capacity beyond the written data.
        return java.util.Arrays.equals(mine.buf_, 0, mine.count_,
                                       other.buf_, 0, other.count_);
    }

    public org.omg.CORBA.TypeCode type()
    {
        return type_;
    }

    /**
     * Changes only the TypeCode; the stored bytes stay as they are and from now on are read by the
     * new type's rules.
     */
    public void type(org.omg.CORBA.TypeCode type)
    {
        type_ = type;
    }

    public void read_value(org.omg.CORBA.portable.InputStream in,
                           org.omg.CORBA.TypeCode type)
    {
        // Replaces both the type and the value, so type_ and the new value stream always describe
        // the same data; in is left after the value.
        type_ = type;
        _OB_copy(in, create_output_stream(), type);
    }

    public void write_value(org.omg.CORBA.portable.OutputStream out)
    {
        // Reads the stored value back with the current TypeCode and writes it into out.
        _OB_copy(create_input_stream(), out, type_);
    }

    // The stream becomes the value of the Any
    public org.omg.CORBA.portable.OutputStream create_output_stream()
    {
        // Each call makes a new stream, so whatever was written through a stream returned earlier
        // stops being the value. Setting fullORB_ lets object references be written into the new
        // stream.
        value_ = new OutputStream(64);
        value_.fullORB_ = orb_;
        return value_;
    }

    public org.omg.CORBA.portable.InputStream create_input_stream()
    {
        // value_ is never null here, because the constructor has already made a stream.
        return value_.create_input_stream();
    }

    public short extract_short()
    {
        return extract(TCKind.tk_short).read_short();
    }

    public void insert_short(short value)
    {
        insert(TCKind.tk_short).write_short(value);
    }

    public int extract_long()
    {
        return extract(TCKind.tk_long).read_long();
    }

    public void insert_long(int value)
    {
        insert(TCKind.tk_long).write_long(value);
    }

    public long extract_longlong()
    {
        return extract(TCKind.tk_longlong).read_longlong();
    }

    public void insert_longlong(long value)
    {
        insert(TCKind.tk_longlong).write_longlong(value);
    }

    public short extract_ushort()
    {
        // Unsigned values come back in Java's signed types with the same bits; for example, ushort
        // 65535 is returned as -1.
        return extract(TCKind.tk_ushort).read_ushort();
    }

    public void insert_ushort(short value)
    {
        insert(TCKind.tk_ushort).write_ushort(value);
    }

    public int extract_ulong()
    {
        return extract(TCKind.tk_ulong).read_ulong();
    }

    public void insert_ulong(int value)
    {
        insert(TCKind.tk_ulong).write_ulong(value);
    }

    public long extract_ulonglong()
    {
        return extract(TCKind.tk_ulonglong).read_ulonglong();
    }

    public void insert_ulonglong(long value)
    {
        insert(TCKind.tk_ulonglong).write_ulonglong(value);
    }

    public float extract_float()
    {
        return extract(TCKind.tk_float).read_float();
    }

    public void insert_float(float value)
    {
        insert(TCKind.tk_float).write_float(value);
    }

    public double extract_double()
    {
        return extract(TCKind.tk_double).read_double();
    }

    public void insert_double(double value)
    {
        insert(TCKind.tk_double).write_double(value);
    }

    public boolean extract_boolean()
    {
        return extract(TCKind.tk_boolean).read_boolean();
    }

    public void insert_boolean(boolean value)
    {
        insert(TCKind.tk_boolean).write_boolean(value);
    }

    public char extract_char()
    {
        return extract(TCKind.tk_char).read_char();
    }

    public void insert_char(char value)
    {
        insert(TCKind.tk_char).write_char(value);
    }

    public byte extract_octet()
    {
        return extract(TCKind.tk_octet).read_octet();
    }

    public void insert_octet(byte value)
    {
        insert(TCKind.tk_octet).write_octet(value);
    }

    public String extract_string()
    {
        return extract(TCKind.tk_string).read_string();
    }

    public void insert_string(String value)
    {
        insert(TCKind.tk_string).write_string(value);
    }

    public org.omg.CORBA.Object extract_Object()
    {
        return extract(TCKind.tk_objref).read_Object();
    }

    public void insert_Object(org.omg.CORBA.Object value)
    {
        // Without a TypeCode, an object reference is typed as an interface with the base Object
        // repository id.
        insert_Object(value, orb_.create_interface_tc("IDL:omg.org/CORBA/Object:1.0",
                                                      "Object"));
    }

    public void insert_Object(org.omg.CORBA.Object value,
                              org.omg.CORBA.TypeCode type)
    {
        // Unlike insert, this takes the caller's TypeCode whatever its kind, while extract_Object
        // later requires that kind to be tk_objref.
        type_ = type;
        create_output_stream().write_Object(value);
    }

    public char extract_wchar()
    {
        // wchar, wstring, nested Any, TypeCode and value types are not supported by this Any, and
        // each of their methods raises NO_IMPLEMENT.
        throw new NO_IMPLEMENT();
    }

    public void insert_wchar(char value)
    {
        throw new NO_IMPLEMENT();
    }

    public String extract_wstring()
    {
        throw new NO_IMPLEMENT();
    }

    public void insert_wstring(String value)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any extract_any()
    {
        throw new NO_IMPLEMENT();
    }

    public void insert_any(org.omg.CORBA.Any value)
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.TypeCode extract_TypeCode()
    {
        throw new NO_IMPLEMENT();
    }

    public void insert_TypeCode(org.omg.CORBA.TypeCode value)
    {
        throw new NO_IMPLEMENT();
    }

    public java.io.Serializable extract_Value()
    {
        throw new NO_IMPLEMENT();
    }

    public void insert_Value(java.io.Serializable value)
    {
        throw new NO_IMPLEMENT();
    }

    public void insert_Value(java.io.Serializable value,
                             org.omg.CORBA.TypeCode type)
    {
        throw new NO_IMPLEMENT();
    }

    private ORB orb_;
    /**
     * The TypeCode that says how the bytes in value_ are to be read.
     */
    private org.omg.CORBA.TypeCode type_;
    /**
     * The value as CDR bytes; each insert replaces it with a new stream instead of clearing it.
     */
    private OutputStream value_;
}
