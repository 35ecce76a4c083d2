/*
 * Stand-in for the LiveView client connection factory: a TCP connection to the lv:// or lvs://
 * URI's host and port. TLS and the client's web service protocol are left out.
 */
package com.streambase.liveview.client;

import com.streambase.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;

public final class LiveViewConnectionFactory
{
    private LiveViewConnectionFactory()
    {
    }

    public static LiveViewConnection getConnection(String uri, String user, String password) throws LiveViewException
    {
        try
        {
            URI address = URI.create(uri);
            return new AbstractLiveViewWebServiceConnection(new Socket(address.getHost(), address.getPort()), user, password)
            {
            };
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new LiveViewException("Cannot connect to " + uri + ": " + e.getMessage(), e);
        }
    }
}
