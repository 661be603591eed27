/*
 * Checks the CDR streams directly, reading the output's buf_ and count_ fields: alignment, byte
 * order, bounds errors, the GIOP message header in both byte orders, and Util's hex conversion.
 */
package com.veltania.CORBA;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.GIOP.MessageHeader;
import org.omg.GIOP.MessageHeaderHelper;
import org.omg.GIOP.MsgType;

/**
 * The CDR streams and the GIOP headers on them, and Util's hex conversion.
 */
class CdrTest
{
    @Test
    void primitivesAreAlignedToTheirSizeFromTheBufferStart()
    {
        OutputStream out = new OutputStream(4);
        out.write_octet((byte)1);
        out.write_short((short)0x0203);
        out.write_long(0x04050607);
        out.write_boolean(true);
        out.write_longlong(0x08090a0b0c0d0e0fL);
        out.write_string("ab");
        out.write_double(1.5);
        // Trace: octet at 0, one pad, short at 2; long at 4; boolean at 8; longlong at 16 after
        // seven pads; string length 3 at 24, counting its null, then a, b, 0; one pad and double
        // 1.5 at 32 as 3f f8 and six zeros.
        byte[] expected = { 1, 0, 2, 3, 4, 5, 6, 7, 1, 0, 0, 0, 0, 0, 0, 0,
                            8, 9, 10, 11, 12, 13, 14, 15, 0, 0, 0, 3, 'a', 'b', 0, 0,
                            0x3f, (byte)0xf8, 0, 0, 0, 0, 0, 0 };
        assertArrayEquals(expected, java.util.Arrays.copyOf(out.buf_, out.count_));

        InputStream in = (InputStream)out.create_input_stream();
        assertEquals(1, in.read_octet());
        assertEquals(0x0203, in.read_short());
        assertEquals(0x04050607, in.read_long());
        assertEquals(true, in.read_boolean());
        assertEquals(0x08090a0b0c0d0e0fL, in.read_longlong());
        assertEquals("ab", in.read_string());
        assertEquals(1.5, in.read_double());
        // Reading past the 40 written octets raises MARSHAL.
        assertThrows(MARSHAL.class, in::read_octet);
    }

    @Test
    void littleEndianDataIsSwapped()
    {
        // Little-endian from the start: short 03 02 and long 07 06 05 04 read back swapped, and
        // the string length 03 00 00 00 is 3.
        byte[] data = { 1, 0, 3, 2, 7, 6, 5, 4, 3, 0, 0, 0, 'a', 'b', 0 };
        InputStream in = new InputStream(data, data.length, 0, true);
        assertEquals(1, in.read_octet());
        assertEquals(0x0203, in.read_short());
        assertEquals(0x04050607, in.read_long());
        assertEquals("ab", in.read_string());
    }

    @Test
    void readingPastTheLengthRaisesMarshal()
    {
        // Bounds cases: a string length of 9 with only 8 octets; a long at position 4 with length
        // 6, leaving two octets; a long in a 3-octet stream.
        byte[] data = { 0, 0, 0, 9, 'a', 'b', 0, 0 };
        assertThrows(MARSHAL.class, () -> new InputStream(data, 8, 0, false).read_string());
        assertThrows(MARSHAL.class, () -> new InputStream(data, 6, 4, false).read_long());
        assertThrows(MARSHAL.class, () -> new InputStream(data, 3, 0, false).read_long());
        // A negative count, -16777216, which is ff 00 00 00 read as a big-endian long, must also
        // raise MARSHAL.
        assertThrows(MARSHAL.class, () -> new InputStream(new byte[] { (byte)0xff, 0, 0, 0 }, 4, 0, false)
                                          .read_octet_array(new byte[1], 0, -16777216));
    }

    @Test
    void messageHeaderRoundTripInBothByteOrders()
    {
        MessageHeader header = new MessageHeader();
        header.magic = "GIOP".toCharArray();
        header.version = new org.omg.GIOP.Version((byte)1, (byte)0);
        header.flag = 0;
        header.message_type = MsgType._Reply;
        header.message_size = 300;
        OutputStream out = new OutputStream(12);
        MessageHeaderHelper.write(out, header);
        // Size 300 is 0x12C, so the big-endian ulong is 0 0 1 44, after type 1 for Reply.
        assertArrayEquals(new byte[] { 'G', 'I', 'O', 'P', 1, 0, 0, 1, 0, 0, 1, 44 }, out.buf_);

        // Flag 1 marks little-endian, so 44 1 0 0 reads as 300.
        byte[] little = { 'G', 'I', 'O', 'P', 1, 0, 1, 1, 44, 1, 0, 0 };
        MessageHeader read = MessageHeaderHelper.read(new InputStream(little, 12, 0, true));
        assertEquals("GIOP", new String(read.magic));
        assertEquals(1, read.version.major);
        assertEquals(MsgType._Reply, MsgType.from_int(read.message_type).value());
        assertEquals(300, read.message_size);
    }

    @Test
    void hexConversion()
    {
        // Only the first 3 octets convert, in lowercase: 87 becomes 57 and -1 becomes ff; parsing
        // accepts uppercase and returns null for an odd length or a non-hex digit.
        assertEquals("57ff00", Util.octetsToAscii(new byte[] { 87, -1, 0, 1 }, 3));
        assertEquals("", Util.octetsToAscii(new byte[0], 0));
        assertThrows(InternalError.class, () -> Util.octetsToAscii(new byte[1], 2));
        assertArrayEquals(new byte[] { 87, -1 }, Util.asciiToOctets("57FF"));
        assertNull(Util.asciiToOctets("57f"));
        assertNull(Util.asciiToOctets("5g"));
    }
}
