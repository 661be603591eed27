/*
 * Wraps a GIOP message type number; the seven numbered constants are plain ints, and from_int
 * builds a fresh instance on each call.
 */
package org.omg.GIOP;

public final class MsgType
{
    public static final int _Request = 0;
    public static final int _Reply = 1;
    public static final int _CancelRequest = 2;
    public static final int _LocateRequest = 3;
    public static final int _LocateReply = 4;
    public static final int _CloseConnection = 5;
    public static final int _MessageError = 6;

    // A value outside 0..6 is kept, for the receiver to answer MessageError
    public static MsgType from_int(int value)
    {
        // No validation and no shared instances, so compare results through value(), not by
        // identity.
        return new MsgType(value);
    }

    public int value()
    {
        return value_;
    }

    private MsgType(int value)
    {
        value_ = value;
    }

    private int value_;
}
