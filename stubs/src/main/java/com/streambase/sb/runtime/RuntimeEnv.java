/*
 * Stand-in for the server's runtime environment: it keeps the configuration, the delegate-shutdown
 * flag and the archive cache directory for the server. TLS is left out, so the URI is never SSL.
 */
package com.streambase.sb.runtime;

import com.streambase.sb.sbd.SBDConf;

import java.nio.file.Path;
import java.util.Optional;

public class RuntimeEnv
{
    /**
     * The server's client URI.
     */
    public static final class ServerURI
    {
        public boolean isSSL()
        {
            return false;
        }
    }

    private final SBDConf configuration;

    private boolean delegateShutdownLifecycle;

    private Optional<Path> streamBaseArchiveCacheDirectory = Optional.empty();

    private RuntimeEnv(SBDConf configuration)
    {
        this.configuration = configuration;
    }

    public static RuntimeEnv createEnv(SBDConf configuration, boolean unused, String name, ResourcePathResolver resolver)
    {
        return new RuntimeEnv(configuration);
    }

    public void setDelegateShutdownLifecycle(boolean delegateShutdownLifecycle)
    {
        this.delegateShutdownLifecycle = delegateShutdownLifecycle;
    }

    public void setStreamBaseArchiveCacheDirectory(Optional<Path> streamBaseArchiveCacheDirectory)
    {
        this.streamBaseArchiveCacheDirectory = streamBaseArchiveCacheDirectory;
    }

    public Optional<Path> getStreamBaseArchiveCacheDirectory()
    {
        return streamBaseArchiveCacheDirectory;
    }

    public ServerURI getURI()
    {
        return new ServerURI();
    }
}
