/*
 * Stand-in for the LiveView client's LiveViewException, complete for the launcher's use.
 */
package com.streambase.liveview.client;

public class LiveViewException extends Exception
{
    private static final long serialVersionUID = 1L;

    public LiveViewException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
