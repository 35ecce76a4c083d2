/*
 * Stand-in for the engine's ComponentException, complete for the launcher's use.
 */
package com.kabira.platform.component;

public class ComponentException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ComponentException(String message)
    {
        super(message);
    }

    public ComponentException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
