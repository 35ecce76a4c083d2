/*
 * Stand-in for the server's utilities: the host name and boolean system properties.
 */
package com.streambase.sb.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Util
{
    private Util()
    {
    }

    public static String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }

    public static boolean getBooleanSystemProperty(String name, boolean defaultValue)
    {
        String value = System.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }
}
