/*
 * A transport's byte array with a logical length and a position that advances as octets are sent
 * or received. data(byte[], int) replaces the array and resets the position to 0, while realloc
 * resizes the array and keeps both its contents and the position.
 */
package com.veltania.OCI;

/**
 * Octets a transport sends or receives, from the position up to the length.
 **/
public final class Buffer
{
    public Buffer()
    {
        this(0);
    }

    public Buffer(int length)
    {
        data_ = new byte[length];
        length_ = length;
    }

    public byte[] data()
    {
        return data_;
    }

    public void data(byte[] data, int length)
    {
        data_ = data;
        length_ = length;
        pos_ = 0;
    }

    public int length()
    {
        return length_;
    }

    public int pos()
    {
        return pos_;
    }

    public void advance(int n)
    {
        pos_ += n;
    }

    /**
     * True once the position has reached the length exactly.
     */
    public boolean is_full()
    {
        return pos_ == length_;
    }

    public void realloc(int length)
    {
        // Arrays.copyOf pads with zeros or truncates to the new length.
        data_ = java.util.Arrays.copyOf(data_, length);
        length_ = length;
    }

    private byte[] data_;
    private int length_;
    private int pos_;
}
