/*
 * Stand-in for the LiveView configuration exception types: only ConfigException.
 */
package com.streambase.liveview.config;

public final class ConfigExceptionType
{
    private ConfigExceptionType()
    {
    }

    public static class ConfigException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }
}
