/*
 * Reads CDR primitives from a byte array, from pos_ up to len_, reversing byte order when the data
 * is little-endian. Every read goes through prepare, which pads the position to the value's
 * alignment and raises MARSHAL if the value would run past len_. Object references are read as
 * IORs and turned into references by the ORB in fullORB_, which the caller has to set before
 * reading one.
 */
package com.veltania.CORBA;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;

/**
 * CDR input, in either byte order; reading past the length raises MARSHAL.
 **/
public final class InputStream extends org.omg.CORBA.portable.InputStream
{
    // swap: the data is little-endian
    public InputStream(byte[] buf, int len, int pos, boolean swap)
    {
        buf_ = buf;
        len_ = len;
        pos_ = pos;
        swap_ = swap;
    }

    //
    // Aligns the read position and checks that size octets follow
    //
    private void prepare(int align, int size)
    {
        // Alignment counts from the start of buf_. For example, pos 5 with align 4 adds 3 to reach
        // 8, while pos 8 adds 0.
        pos_ += (align - pos_ % align) % align;
        // Writing the check as len_ - pos_ keeps a large size from overflowing; a negative size,
        // such as a ulong length above 2^31, also fails.
        if(size < 0 || size > len_ - pos_)
            throw new MARSHAL();
    }

    private long read(int size)
    {
        // Each primitive aligns to its own size, as CDR requires.
        prepare(size, size);
        long value = 0;
        for(int i = 0; i < size; i++)
            value = (value << 8) | (buf_[pos_ + (swap_ ? size - 1 - i : i)] & 0xff);
        pos_ += size;
        return value;
    }

    public org.omg.CORBA.ORB orb()
    {
        return fullORB_;
    }

    public boolean read_boolean()
    {
        // Any non-zero octet reads as true.
        return read(1) != 0;
    }

    public char read_char()
    {
        return (char)read(1);
    }

    public char read_wchar()
    {
        throw new NO_IMPLEMENT();
    }

    public byte read_octet()
    {
        return (byte)read(1);
    }

    public short read_short()
    {
        return (short)read(2);
    }

    public short read_ushort()
    {
        // The bits are kept in Java's signed short, so 0xFFFF returns -1.
        return (short)read(2);
    }

    public int read_long()
    {
        return (int)read(4);
    }

    public int read_ulong()
    {
        return (int)read(4);
    }

    public long read_longlong()
    {
        return read(8);
    }

    public long read_ulonglong()
    {
        return read(8);
    }

    public float read_float()
    {
        return Float.intBitsToFloat(read_long());
    }

    public double read_double()
    {
        return Double.longBitsToDouble(read_longlong());
    }

    public String read_string()
    {
        // A CDR string is a ulong length that counts the terminating null, then the characters.
        // The null is dropped: length 4 followed by 'a', 'b', 'c', 0 gives "abc" and leaves pos_
        // past all four bytes.
        int len = read_ulong();
        prepare(1, len);
        // A length of 0 cannot hold even the terminator, so it is rejected.
        if(len == 0)
            throw new MARSHAL();
        String value = new String(buf_, pos_, len - 1,
                                  java.nio.charset.StandardCharsets.ISO_8859_1);
        pos_ += len;
        return value;
    }

    public String read_wstring()
    {
        throw new NO_IMPLEMENT();
    }

    public void read_boolean_array(boolean[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            value[offset + i] = read_boolean();
    }

    public void read_char_array(char[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            value[offset + i] = read_char();
    }

    public void read_wchar_array(char[] value, int offset, int length)
    {
        throw new NO_IMPLEMENT();
    }

    public void read_octet_array(byte[] value, int offset, int length)
    {
        // Octets need neither alignment nor swapping, so they are copied in one block after a
        // single bounds check.
        prepare(1, length);
        System.arraycopy(buf_, pos_, value, offset, length);
        pos_ += length;
    }

    public void read_short_array(short[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            value[offset + i] = read_short();
    }

    public void read_ushort_array(short[] value, int offset, int length)
    {
        // The unsigned array readers reuse the signed ones, since the bits are the same.
        read_short_array(value, offset, length);
    }

    public void read_long_array(int[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            value[offset + i] = read_long();
    }

    public void read_ulong_array(int[] value, int offset, int length)
    {
        read_long_array(value, offset, length);
    }

    public void read_longlong_array(long[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            value[offset + i] = read_longlong();
    }

    public void read_ulonglong_array(long[] value, int offset, int length)
    {
        read_longlong_array(value, offset, length);
    }

    public void read_float_array(float[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            value[offset + i] = read_float();
    }

    public void read_double_array(double[] value, int offset, int length)
    {
        for(int i = 0; i < length; i++)
            value[offset + i] = read_double();
    }

    //
    // null for a nil IOR, else a reference whose Delegate is this ORB's
    //
    public org.omg.CORBA.Object read_Object()
    {
        // Needs fullORB_ to be set, as Delegate._OB_reply does for reply streams.
        return fullORB_._OB_object(org.omg.IOP.IORHelper.read(this));
    }

    public org.omg.CORBA.TypeCode read_TypeCode()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Any read_any()
    {
        throw new NO_IMPLEMENT();
    }

    public org.omg.CORBA.Principal read_Principal()
    {
        Principal principal = new Principal();
        // A Principal is read as an octet sequence, which becomes its name.
        principal.name(org.omg.CORBA.OctetSeqHelper.read(this));
        return principal;
    }

    /**
     * Public so that callers can save and restore the position, as Delegate._OB_reply does to read
     * an exception id a second time.
     */
    public int pos_;
    public ORB fullORB_;
    private byte[] buf_;
    /**
     * End of the readable data, which may be less than buf_.length.
     */
    private int len_;
    private boolean swap_;
}
