/*
 * Stand-in for the LiveView client's web service connection: it sends the server the shutdown
 * request with the user and password, one line, and reads the answer. The web service protocol
 * is left out.
 */
package com.streambase.liveview.client.internal.ws;

import com.streambase.liveview.client.LiveViewConnection;
import com.streambase.liveview.client.LiveViewException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class AbstractLiveViewWebServiceConnection implements LiveViewConnection
{
    private final Socket socket;

    private final String user;

    private final String password;

    protected AbstractLiveViewWebServiceConnection(Socket socket, String user, String password)
    {
        this.socket = socket;
        this.user = user;
        this.password = password;
    }

    public void shutdownServer() throws LiveViewException
    {
        String answer;
        try
        {
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println("shutdown " + user + " " + password);
            answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
        catch (IOException e)
        {
            throw new LiveViewException("Shutdown request failed: " + e.getMessage(), e);
        }
        if (!"ok".equals(answer))
        {
            throw new LiveViewException("Shutdown request refused: " + answer, null);
        }
    }

    @Override
    public void close() throws LiveViewException
    {
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
            throw new LiveViewException("Cannot close the connection: " + e.getMessage(), e);
        }
    }
}
