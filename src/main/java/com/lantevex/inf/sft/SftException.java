package com.lantevex.inf.sft;

/**
 * An <code>SftException</code> is thrown if the Secure File Transfer Client
 * encounters an unrecoverable error.
 */
class SftException extends Exception
{
    /**
     * Any of these reaching a worker thread's run loop ends the session and exits the process with
     * status 1.
     */
    public SftException()
    {
        super();
    }

    public SftException(String msg)
    {
        super(msg);
    }

    public SftException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

    public SftException(Throwable cause)
    {
        super(cause);
    }
}
