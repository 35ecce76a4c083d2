/*
 * Stand-in for the engine's switchconfig ConfigurationException, complete for the launcher's use.
 */
package com.kabira.platform.switchconfig;

public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message)
    {
        super(message);
    }
}
