/*
 * Stand-in for the engine's configuration ValidationException, complete for the launcher's use.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

public class ValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValidationException(String message)
    {
        super(message);
    }
}
