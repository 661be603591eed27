/*
 * Encodes values as CDR into a byte array that grows on demand. Every write goes through prepare,
 * which pads count_ to the value's alignment, measured from offset 0, and then grows buf_. Each
 * value is written most significant byte first. A string is written as a ulong length that counts
 * its terminating zero, followed by Latin-1 octets. An object reference is written as the IOR of
 * its Delegate. buf_ and count_ are public, and ORB.object_to_string reads them directly once it
 * has finished writing.
 */
package com.veltania.CORBA;

import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * CDR output in big-endian order: each primitive is aligned to its size,
 * counted from offset 0 of the buffer.
 **/
public class OutputStream extends org.omg.CORBA.portable.OutputStream
{
    public OutputStream(int size)
    {
        buf_ = new byte[size];
    }

    //
    // Aligns the write position and makes room for size octets
    //
    private void prepare(int align, int size)
    {
        // Pads with zero to three, or up to seven, skipped octets: with count_ 5 and align 4, (4 -
        // 1) % 4 = 3 moves it to 8, and with count_ 8 nothing is added.
        count_ += (align - count_ % align) % align;
        // Grows to twice the old size or to exactly what is needed, whichever is larger; the
        // second case also covers a buffer created with size 0, where doubling gives 0.
        if(count_ + size > buf_.length)
            buf_ = java.util.Arrays.copyOf(buf_, Math.max(2 * buf_.length,
                                                          count_ + size));
    }

    private void write(long value, int size)
    {
        prepare(size, size);
        // Takes the bytes from the most significant down: write(0x0102, 2) stores 01 then 02. A
        // negative short is sign-extended to a long, but only its low two bytes are written.
        for(int i = size - 1; i >= 0; i--)
            buf_[count_++] = (byte)(value >> (8 * i));
    }

    public org.omg.CORBA.portable.InputStream create_input_stream()
    {
        // Passes buf_ itself, the first count_ octets, reading from position 0 with the big-endian
        // flag false, so the reader sees what has been written so far.
        InputStream in = new InputStream(buf_, count_, 0, false);
        in.fullORB_ = fullORB_;
        return in;
    }

    public org.omg.CORBA.ORB orb()
    {
        // Null unless ORB.create_output_stream set it; a stream built directly with new, as
        // object_to_string does, has no ORB.
        return fullORB_;
    }

    public void write_boolean(boolean value)
    {
        write(value ? 1 : 0, 1);
    }

    public void write_char(char value)
    {
        // Only the low eight bits of the char are written.
        write(value, 1);
    }

    public void write_wchar(char value)
    {
        throw new NO_IMPLEMENT();
    }

    public void write_octet(byte value)
    {
        write(value, 1);
    }

    public void write_short(short value)
    {
        write(value, 2);
    }

    public void write_ushort(short value)
    {
        write(value, 2);
    }

    public void write_long(int value)
    {
        write(value, 4);
    }

    public void write_ulong(int value)
    {
        write(value, 4);
    }

    public void write_longlong(long value)
    {
        write(value, 8);
    }

    public void write_ulonglong(long value)
    {
        write(value, 8);
    }

    public void write_float(float value)
    {
        write(Float.floatToIntBits(value), 4);
    }

    public void write_double(double value)
    {
        write(Double.doubleToLongBits(value), 8);
    }

    public void write_string(String value)
    {
        // Characters that ISO-8859-1 cannot map become the charset's replacement byte. For example
        // "ab" becomes the ulong 3, then 'a', 'b' and a zero octet.
        byte[] octets = value.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        write_ulong(octets.length + 1);
        write_octet_array(octets, 0, octets.length);
        write_octet((byte)0);
    }

    public void write_wstring(String value)
    {
        throw new NO_IMPLEMENT();
    }

    public void write_boolean_array(boolean[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            write_boolean(value[offset + i]);
    }

    public void write_char_array(char[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            write_char(value[offset + i]);
    }

    public void write_wchar_array(char[] value, int offset, int length)
    {
        throw new NO_IMPLEMENT();
    }

    public void write_octet_array(byte[] value, int offset, int length)
    {
        // Octets need no alignment, so a whole block takes a single prepare and a single copy.
        prepare(1, length);
        System.arraycopy(value, offset, buf_, count_, length);
        count_ += length;
    }

    public void write_short_array(short[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            write_short(value[offset + i]);
    }

    public void write_ushort_array(short[] value, int offset, int length)
    {
        // Unsigned and signed values share the same bit pattern, so each unsigned array writer
        // reuses the signed one.
        write_short_array(value, offset, length);
    }

    public void write_long_array(int[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            write_long(value[offset + i]);
    }

    public void write_ulong_array(int[] value, int offset, int length)
    {
        write_long_array(value, offset, length);
    }

    public void write_longlong_array(long[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            write_longlong(value[offset + i]);
    }

    public void write_ulonglong_array(long[] value, int offset, int length)
    {
        write_longlong_array(value, offset, length);
    }

    public void write_float_array(float[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            write_float(value[offset + i]);
    }

    public void write_double_array(double[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            write_double(value[offset + i]);
    }

    //
    // Writes the IOR of a reference made by this ORB, a nil IOR for null
    //
    public void write_Object(org.omg.CORBA.Object value)
    {
        org.omg.IOP.IOR ior;
        // Null becomes the nil IOR, an empty type id with no profiles, which ORB._OB_object reads
        // back as null. A non-null value must have a Delegate as its delegate, or the casts throw
        // ClassCastException.
        if(value == null)
            ior = new org.omg.IOP.IOR("", new org.omg.IOP.TaggedProfile[0]);
        else
            ior = ((Delegate)((ObjectImpl)value)._get_delegate())._OB_ior();
        org.omg.IOP.IORHelper.write(this, ior);
    }

    public void write_TypeCode(org.omg.CORBA.TypeCode value)
    {
        throw new NO_IMPLEMENT();
    }

    public void write_any(org.omg.CORBA.Any value)
    {
        throw new NO_IMPLEMENT();
    }

    public void write_Principal(org.omg.CORBA.Principal value)
    {
        // A principal is written as an octet sequence of its name.
        org.omg.CORBA.OctetSeqHelper.write(this, value.name());
    }

    /**
     * Public so that ORB.object_to_string can read the octets without copying them; count_ is the
     * number of octets written, and the array may be longer.
     */
    public byte[] buf_;
    public int count_;
    public ORB fullORB_;
}
