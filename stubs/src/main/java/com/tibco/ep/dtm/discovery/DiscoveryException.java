/*
 * Stand-in for the engine's DiscoveryException, complete for the launcher's use.
 */
package com.tibco.ep.dtm.discovery;

public class DiscoveryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DiscoveryException(String message)
    {
        super(message);
    }
}
