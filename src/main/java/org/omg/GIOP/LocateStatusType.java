/*
 * Enumeration of the three LocateReply statuses, each a single shared instance built by the
 * private constructor and mapped from its wire number by from_int.
 */
package org.omg.GIOP;

public final class LocateStatusType
{
    public static final int _UNKNOWN_OBJECT = 0;
    public static final int _OBJECT_HERE = 1;
    public static final int _OBJECT_FORWARD = 2;

    public static final LocateStatusType UNKNOWN_OBJECT = new LocateStatusType(_UNKNOWN_OBJECT);
    public static final LocateStatusType OBJECT_HERE = new LocateStatusType(_OBJECT_HERE);
    public static final LocateStatusType OBJECT_FORWARD = new LocateStatusType(_OBJECT_FORWARD);

    /**
     * Each constant sits at the index equal to its value, which from_int relies on.
     */
    private static final LocateStatusType[] values_ =
        { UNKNOWN_OBJECT, OBJECT_HERE, OBJECT_FORWARD };

    public static LocateStatusType from_int(int value)
    {
        // Values outside 0..2 raise BAD_PARAM; 3 and -1 both fail here.
        if(value < 0 || value >= values_.length)
            throw new org.omg.CORBA.BAD_PARAM();
        return values_[value];
    }

    public int value()
    {
        return value_;
    }

    private LocateStatusType(int value)
    {
        value_ = value;
    }

    private int value_;
}
