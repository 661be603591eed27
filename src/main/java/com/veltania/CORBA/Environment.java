package com.veltania.CORBA;

/**
 * Holds the user exception of a DII Request.
 **/
final class Environment extends org.omg.CORBA.Environment
{
    public Exception exception()
    {
        return exception_;
    }

    public void exception(Exception exception)
    {
        exception_ = exception;
    }

    /**
     * After clear, exception() returns null until a new exception is set.
     */
    public void clear()
    {
        exception_ = null;
    }

    private Exception exception_;
}
