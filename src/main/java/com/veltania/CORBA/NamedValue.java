package com.veltania.CORBA;

/**
 * An argument or result of a DII Request: its name, value and ARG_ flags.
 **/
final class NamedValue extends org.omg.CORBA.NamedValue
{
    /**
     * The Any is kept as given, so changes made to it later show through value().
     */
    NamedValue(String name, org.omg.CORBA.Any value, int flags)
    {
        name_ = name;
        value_ = value;
        flags_ = flags;
    }

    public String name()
    {
        return name_;
    }

    public org.omg.CORBA.Any value()
    {
        return value_;
    }

    public int flags()
    {
        return flags_;
    }

    private String name_;
    private org.omg.CORBA.Any value_;
    private int flags_;
}
