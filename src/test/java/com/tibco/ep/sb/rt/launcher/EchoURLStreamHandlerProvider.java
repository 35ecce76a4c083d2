/*
 * Serves the echo protocol for the delegating factory. supports accepts only the name echo, and
 * getFactory returns a handler whose connections yield the URL's path as UTF-8 bytes, so
 * echo:/hello/world reads as "/hello/world".
 */
package com.tibco.ep.sb.rt.launcher;

import com.tibco.ep.sb.util.DelegatingURLStreamHandlerFactoryRegistration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;

/**
 * A provider of the protocol echo, whose URLs read as their own path, found through
 * META-INF/services.
 */
public class EchoURLStreamHandlerProvider implements DelegatingURLStreamHandlerFactoryRegistration
{
    @Override
    public boolean supports(String protocol)
    {
        return "echo".equals(protocol);
    }

    @Override
    public URLStreamHandlerFactory getFactory()
    {
        // The returned factory ignores its protocol argument and gives an echo handler for any
        // name; only supports limits it to echo.
        return protocol -> new URLStreamHandler()
        {
            @Override
            protected URLConnection openConnection(URL url)
            {
                return new URLConnection(url)
                {
                    // There is nothing to open, since the content comes from the URL itself.
                    @Override
                    public void connect()
                    {
                    }

                    @Override
                    public InputStream getInputStream()
                    {
                        return new ByteArrayInputStream(url.getPath().getBytes(StandardCharsets.UTF_8));
                    }
                };
            }
        };
    }
}
