/*
 * Fixed set of outcomes of BOA._OB_dispatch. The private constructor means Done, UserException and
 * NoSuchObject are the only instances, so they compare by identity; each holds its int code, e.g.
 * NoSuchObject holds 2.
 */
package com.veltania.CORBA;

/**
 * The outcome of BOA._OB_dispatch.
 **/
final class DispatchStatus
{
    static final int _Done = 0;
    static final int _UserException = 1;
    static final int _NoSuchObject = 2;
    static final int _NoSuchOperation = 3;

    static final DispatchStatus Done = new DispatchStatus(_Done);
    static final DispatchStatus UserException = new DispatchStatus(_UserException);
    static final DispatchStatus NoSuchObject = new DispatchStatus(_NoSuchObject);

    int value()
    {
        return value_;
    }

    private DispatchStatus(int value)
    {
        value_ = value;
    }

    private int value_;
}
