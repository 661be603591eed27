package org.omg.GIOP;

public final class MessageHeader
{
    public char[] magic;
    public Version version;
    // Bit 0: the rest of the message is little-endian
    public byte flag;
    public byte message_type;
    /**
     * Counts the octets that follow the 12-octet header.
     */
    public int message_size;
}
