/*
 * Stand-in for the LiveView client's utilities: only the host name.
 */
package com.streambase.liveview.client.internal;

public final class Util
{
    private Util()
    {
    }

    public static String getHostName()
    {
        return com.streambase.sb.util.Util.getHostName();
    }
}
