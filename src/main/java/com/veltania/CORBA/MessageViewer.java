package com.veltania.CORBA;

/**
 * Shows the ORB's messages on standard error.
 **/
public final class MessageViewer
{
    /**
     * The single viewer of the process, created when the class loads.
     */
    public static MessageViewer instance()
    {
        return instance_;
    }

    public void warning(String message)
    {
        System.err.println("warning: " + message);
    }

    private static final MessageViewer instance_ = new MessageViewer();
}
