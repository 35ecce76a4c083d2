package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.NativeRuntime;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.runtime.ResourcePathResolver;
import com.streambase.sb.runtime.RuntimeEnv;
import com.streambase.sb.sbd.SBDConf;
import com.streambase.sb.sbd.StreamBaseServer;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;

/**
 * StreamBaseServerFragment is the base fragment used by both EventFlow and LiveView fragments.
 */
abstract class StreamBaseServerFragment extends Fragment
{
    /**
     * This runs once when the class is initialized, before any subclass constructor, so the
     * handlers are installed before any URL is resolved.
     */
    static
    {
        // Install the url handler factories before we do anything
        DelegatingURLStreamHandlerFactory.init();
    }

    private final int sbPort;

    private final boolean suspend;

    private StreamBaseServer server;

    private File sbConfFile;

    private Optional<Path> streamBaseArchiveCacheDirectory;

    static final String SB_SCHEME = "sb";

    static final String SBS_SCHEME = "sbs";

    StreamBaseServerFragment(boolean suspend, File sbConfFile, int sbPort, String threadNamePrefix)
    {
        super(threadNamePrefix);

        this.suspend = suspend;
        this.sbPort = sbPort;
        this.sbConfFile = sbConfFile;
        // Defaults to no cache directory. runFragment passes the Optional to the environment even
        // when it is empty.
        this.streamBaseArchiveCacheDirectory = Optional.empty();
    }

    protected final int getSbListenerPort()
    {
        return sbPort;
    }

    protected final File getSbConfFile()
    {
        return sbConfFile;
    }

    protected final void setSbConfFile(File confFile)
    {
        assert (confFile.exists()) : confFile;
        this.sbConfFile = confFile;
    }

    protected final Optional<Path> getStreamBaseArchiveCacheDirectory()
    {
        return streamBaseArchiveCacheDirectory;
    }

    protected final void setStreamBaseArchiveCacheDirectory(Optional<Path> streamBaseArchiveCacheDirectory)
    {
        // An empty Optional is allowed, but a present path must already exist. Like the check in
        // setSbConfFile, this is enforced only when assertions are enabled.
        assert (streamBaseArchiveCacheDirectory.isEmpty() || streamBaseArchiveCacheDirectory.get().toFile().exists()) : streamBaseArchiveCacheDirectory.toString();
        this.streamBaseArchiveCacheDirectory = streamBaseArchiveCacheDirectory;
    }

    /**
     * Null until runFragment constructs the server.
     */
    protected StreamBaseServer getSBServer()
    {
        return server;
    }

    /**
     * Server has been instantiated, allow subclasses to configure it
     * 
     * @throws StreamBaseException
     */
    protected abstract void onServerInstantiate() throws StreamBaseException;

    /**
     * Fragment has started up and processed the arguments, now is a chance to register anything else.
     * 
     * @throws StreamBaseException
     */
    protected abstract void onRunFragment() throws StreamBaseException;

    @Override
    protected int runFragment() throws Throwable
    {
        // Record a lifecycle begin event (type 14) for fragment preparation
        long timestamp = NativeRuntime.addLifeCycleBeginEvent(14, "");

        // Let subclasses do anything they need first.
        onRunFragment();

        // Configure sb
        SBDConf sbConfiguration;
        // Without a configuration file, the server runs with the empty configuration.
        if (sbConfFile != null)
        {
            sbConfiguration = new SBDConf(sbConfFile);
        }
        else
        {
            sbConfiguration = SBDConf.EMPTY_CONF; 
        }

        RuntimeEnv environment = RuntimeEnv.createEnv(sbConfiguration, false, "", new ResourcePathResolver());
        // Delegate the shutdown lifecycle
        environment.setDelegateShutdownLifecycle(true);
        
        // This is set on the environment before the StreamBaseServer is constructed from it.
        environment.setStreamBaseArchiveCacheDirectory(streamBaseArchiveCacheDirectory);

        getLogger().debug("Running fragment {} with command line listen port of {} and configuration file {}", getFragmentIdentifier(), sbPort, sbConfFile);

        // Instantiate server and configure them
        server = new StreamBaseServer(environment, getTargetPath(), "", sbPort, suspend, null, null, false);

        // Let configuration make changes
        onServerInstantiate();

        // Close the lifecycle begin event
        NativeRuntime.addLifeCycleEndEvent(14, "", timestamp);

        // The lifecycle event is already closed, so it covers preparation only. The value returned
        // by runServer becomes the fragment's result.
        return server.runServer();
    }

    /**
     * Initializes the fragment metrics task for the given server
     * 
     * @param server
     * @param serviceType
     */
    void instantiateFragmentBuiltinMetric(StreamBaseServer server, String serviceType)
    {

        // serviceType is only checked by this assertion and is not otherwise used.
        assert (serviceType.equals("eventflow") || serviceType.equals("liveview")) : "wrong engine type: " + serviceType;
        
        FragmentMetricsTask.getInstance().init(server);
    }
    
    

    @Override
    public String toString()
    {
        return String.format("StreamBaseServerFragment [sbConfFile=%s, sbPort=%s, suspend=%s, server=%s] -> %s", sbConfFile, sbPort, suspend, server, super.toString());
    }
}
