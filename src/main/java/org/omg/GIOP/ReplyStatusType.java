/*
 * Enumeration of the four reply statuses; the private constructor limits instances to the four
 * constants, so they can be compared by identity, and from_int maps a wire number back to its
 * constant.
 */
package org.omg.GIOP;

public final class ReplyStatusType
{
    public static final int _NO_EXCEPTION = 0;
    public static final int _USER_EXCEPTION = 1;
    public static final int _SYSTEM_EXCEPTION = 2;
    public static final int _LOCATION_FORWARD = 3;

    public static final ReplyStatusType NO_EXCEPTION = new ReplyStatusType(_NO_EXCEPTION);
    public static final ReplyStatusType USER_EXCEPTION = new ReplyStatusType(_USER_EXCEPTION);
    public static final ReplyStatusType SYSTEM_EXCEPTION = new ReplyStatusType(_SYSTEM_EXCEPTION);
    public static final ReplyStatusType LOCATION_FORWARD = new ReplyStatusType(_LOCATION_FORWARD);

    /**
     * Array order must match the numbers, since from_int indexes by value.
     */
    private static final ReplyStatusType[] values_ =
        { NO_EXCEPTION, USER_EXCEPTION, SYSTEM_EXCEPTION, LOCATION_FORWARD };

    public static ReplyStatusType from_int(int value)
    {
        // For example 2 gives SYSTEM_EXCEPTION and 4 raises BAD_PARAM.
        if(value < 0 || value >= values_.length)
            throw new org.omg.CORBA.BAD_PARAM();
        return values_[value];
    }

    public int value()
    {
        return value_;
    }

    private ReplyStatusType(int value)
    {
        value_ = value;
    }

    private int value_;
}
