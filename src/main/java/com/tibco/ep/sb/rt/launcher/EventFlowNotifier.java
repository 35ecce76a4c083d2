package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.component.ComponentException;
import com.streambase.sb.StreamBaseException;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.streambase.configuration.sbengine.SBDConfigGenerator;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngineConfigurationNotifier;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseSpecific;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Optional;

/**
 * Fragment notifier hooked to the engine that converts the configuration
 * and deploys the EventFlow fragment.
 */
public class EventFlowNotifier extends FragmentNotifier
{
    /**
     * EventFlow starting port.
     */
    static final int EVENTFLOW_START_PORT = 0;

    /**
     * sb.conf file location
     */
    private File sbConfFile = null;

    /**
     * sb.deploy file location
     */
    private File sbDeployFile = null;
    
    /**
     * EventFlow's configured port.
     */
    private int configuredPort = -1;
    
    /**
     * Cache of compiled StreamBase archives.
     */
    private StreamBaseArchiveCache sbarCache = null;
    
    /**
     * For an EventFlow DevOps launch, application initialization waits for
     * postApplicationConfigurationInitialize instead.
     */
    @Override
    protected void postConfigurationInitialize() throws ComponentException
    {
        // Application initialization is done here unless this is an
        // EventFlow DevOps launch.
        if (!isEventFlowDevopsLaunch())
        {
            postApplicationConfigurationInitialize();
        }
    }
    
    @Override
    protected void postApplicationConfigurationInitialize() throws ComponentException
    {
        // Guard so a second call, from either hook, does nothing.
        if (isInitialized())
        {
            // only execute this once
            return;
        }

        // StreamBase setup, the debug check and the temp directory run for any target. Only a
        // supported target goes on to deploy.
        initializeStreamBase(getOutputDirectory());
        checkForDebug();
        configureTempDirectory(getOutputDirectory());
        if (!isSupportedTarget())
        {
            return;
        }
        deployFragment(getApplicationParameters());
    }
    
    @Override
    protected void preConfigurationTerminate()
    {
        // On a non-DevOps launch removeServiceRecords runs here and again in
        // preApplicationConfigurationTerminate.
        removeServiceRecords();
        // Application termination is done here unless this is an
        // EventFlow DevOps launch.
        if (!isEventFlowDevopsLaunch())
        {
            preApplicationConfigurationTerminate();
        }
    }
    
    @Override
    protected void preApplicationConfigurationTerminate()
    {
        removeServiceRecords();
        // For HOCON based deployment, fragment will not be running at the time
        // onConfigurationTerminate() is called if some exception happened
        // either during actual configuration deployment or during validation.
        // So, some exception can happen before try/finally block so we have
        // to explicitly handle termination.
        if (isSupportedTarget() &&
            !isTerminated())
        {
            terminateFragment();
        }
    }
    
    @Override
    boolean isSupportedTarget()
    {
        // Only the exact value "ep-eventflow-fragment" matches; an unset property gives false.
        String fragmentType = System.getProperty("com.tibco.ep.dtm.fragment.type");
        return (fragmentType != null) &&
               fragmentType.equals("ep-eventflow-fragment");
    }

    @Override
    void deployFragment(String[] applicationParameters) throws ComponentException
    {
        // Order matters. The archive cache is settled before conversion, which passes it on.
        // Conversion sets configuredPort and the XML file paths, which the port test and the
        // fragment constructor read.
        configureCompilerCache();

        //parse CLI parameters.
        Parameters parameters = new Parameters(applicationParameters);
        processHoconConfiguration(parameters);
        manageStreamBaseArchiveCache();
        convertHoconToXml(parameters);
        setEngineSystemProperties();
        testListenPort(parameters);

        // Instantiate the in-engine EventFlow Fragment.
        startFragment(new EventFlowFragment(
                sbDeployFile
               , sbConfFile
               , getListenPort(parameters)
               , (parameters.getSuspend() == null ? false : parameters.getSuspend())
               , getStreamBaseArchiveCacheDirectory()));
    }

    /**
     * Return true if this EventFlow fragment launch is managed by the EventFlow
     * Fragment DevOps tool.
     * @return true if we were launched by the EventFlow Fragment DevOps tool.
     */
    private boolean isEventFlowDevopsLaunch()
    {
        // True for an EventFlow target unless com.tibco.ep.dtm.deploy.tool.used parses as true
        // (case-insensitive). An unset property parses as false.
        return isSupportedTarget() &&
               !Boolean.parseBoolean(System.getProperty("com.tibco.ep.dtm.deploy.tool.used"));
    }

    /**
     * Get EventFlow listen port based upon port in the CLI parameters (highest priority),
     * port in the fragment configuration, or a dynamically allocated unused port.
     * @param parameters command-line parameters.
     * @return the port EventFlow should listen on.
     * @throws ComponentException if an unused port cannot be obtained.
     */
    private int getListenPort(Parameters parameters) throws ComponentException
    {
        // -1 means no port on the command line. The command line wins over configuration, and 0
        // from either source means any unused port. Examples: CLI 0 picks a free port, CLI 10000
        // gives 10000, otherwise configured 0 picks a free port and configured 10000 gives 10000.
        if (parameters.getPort() != -1)
        {
            if (parameters.getPort() == EVENTFLOW_START_PORT)
            {
                getLogger().trace("command line specifies EventFlow listen port {}, getting unused port", EVENTFLOW_START_PORT);
                return getUnusedPort(EVENTFLOW_START_PORT);
            }
            getLogger().trace("command line specifies EventFlow listen port {}", parameters.getPort());
            return parameters.getPort();
        }
        
        if (configuredPort == EVENTFLOW_START_PORT)
        {
            getLogger().trace("configuration specifies EventFlow listen port {}, getting unused port", EVENTFLOW_START_PORT);
            return getUnusedPort(EVENTFLOW_START_PORT);
        }
        if (configuredPort > EVENTFLOW_START_PORT)
        {
            getLogger().trace("configuration specifies EventFlow listen port {}", configuredPort);
            return configuredPort;
        }
        
        // Reached only when neither source gives a usable port. -1 is returned when assertions are
        // off.
        assert false : String.format("expected to retrieve a non-negative configured port number, but was %d", configuredPort);
        return -1;
    }
    
    /**
     * Test requested listen port for availability.
     * @param parameters command-line parameters.
     * @throws ComponentException if the requested port is not available.
     */
    private void testListenPort(Parameters parameters) throws ComponentException
    {
        // Port 0 skips the check because a free port is chosen later. The precedence is the same
        // as in getListenPort.
        if (parameters.getPort() == EVENTFLOW_START_PORT)
        {
            getLogger().trace("command line specifies EventFlow listen port {}, no need to check availability", EVENTFLOW_START_PORT);
            return;
        }
        
        final int portToTest;
        if (parameters.getPort() > EVENTFLOW_START_PORT)
        {
            getLogger().trace("command line specifies EventFlow listen port {}, testing availability", parameters.getPort());
            portToTest = parameters.getPort();
        }
        else if (configuredPort == EVENTFLOW_START_PORT)
        {
            getLogger().trace("configuration specifies EventFlow listen port {}, no need to check availability", EVENTFLOW_START_PORT);
            return;
        }
        else if (configuredPort > EVENTFLOW_START_PORT)
        {
            getLogger().trace("configuration specifies EventFlow listen port {}, testing availability", configuredPort);
            portToTest = configuredPort;
        }
        else 
        {
            assert false : String.format("expected to test a non-negative configured port number for availability, but was %d", configuredPort);
            return;
        }
        
        if (!isPortAvailable(portToTest))
        {
            // The ##### pattern prints the port without grouping separators, e.g. 10000 rather
            // than 10,000.
            throw new ComponentException(MessageFormat.format("EventFlow client API listen port \"{0,number,#####}\" is in use", portToTest));
        }
    }
    
    /**
     * If configured and available, establish the {@linkplain StreamBaseArchiveCache}.
     */
    private void manageStreamBaseArchiveCache()
    {
        if (isEventFlowDevopsLaunch())
        {
            // RECOMPILE disables any cache under the output directory and runs without one.
            if (StreamBaseEngineConfigurationNotifier.getRecompileBehavior() == StreamBaseSpecific.RecompileBehavior.RECOMPILE)
            {
                new StreamBaseArchiveCache(getOutputDirectory().toPath()).disable();
                sbarCache = null;
            }
            else
            {
                try
                {
                    sbarCache = new StreamBaseArchiveCache(getOutputDirectory().toPath());
                    sbarCache.enable();
                }
                catch (StreamBaseException e)
                {
                    // disable stream base archive cache on errors
                    getLogger().info(LauncherMessageBundle.SBAR_CACHE_DISABLED);
                    // A cache that cannot be enabled is dropped, and deployment continues
                    // uncached.
                    sbarCache = null;
                }
            }
        }
        else
        {
            // Only DevOps launches use the archive cache.
            sbarCache = null;
        }
    }
    
    /**
     * Get the active StreamBase archive cache directory, if caching is enabled.
     * @return the StreamBase archive cache directory, or empty() if cache is not enabled.
     */
    private Optional<Path> getStreamBaseArchiveCacheDirectory()
    {
        Path sbarCacheDir = null;
        if (sbarCache != null)
        {
            sbarCacheDir = sbarCache.getCacheDirectory();
        }
        // Empty when caching is off.
        return Optional.ofNullable(sbarCacheDir);
    }
    
    /**
     * Shared library of common code for launching the Event Flow fragment locally or via
     * the  Event Flow DevOps support.
     * 
     * This code converts the HOCON configuration into the StreamBase sbdeploy/sbconf format
     * expected by StreamBase.
     * 
     * @param parameters the fragment CLI parameters.
     * @throws ComponentException if the HOCOn configuration cannot be converted into XML.
     */
    private void convertHoconToXml(Parameters parameters)
            throws ComponentException
    {
        /* Create the sb.conf and sb.deploy files for StreamBase Server. */
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        getLogger().debug("Converting HOCON to sbdeploy and sbconf for engine {}", engineName);
        try
        {
            SBDConfigGenerator.ConfigOptions options = new SBDConfigGenerator.ConfigOptions()
                    .setEngineName(engineName)
                    .setEngineInstanceFolder(getOutputDirectory().toPath());

            // Module name, container and suspend settings are set only outside DevOps launches.
            // Container and suspend override defaults only when given on the command line. A
            // DevOps launch instead passes the cache contents, if any.
            if (!isEventFlowDevopsLaunch())
            {
                // module expected to exist already via EventFlow Devops launch
                File moduleFile = getTargetArchive();
                assert (moduleFile != null) : getTargetName();

                String defaultModuleName = moduleFile.toString();
                getLogger().debug("Engine sbdeploy will use deploy module name {}", defaultModuleName);
                options.setDeployModuleName(defaultModuleName);
                if (parameters.getContainerName() != null)
                {
                    options.setDeployContainerName(parameters.getContainerName());
                }
                getLogger().debug("Engine sbdeploy will use deploy container name {}", options.getDeployContainerName());
                if (parameters.getSuspend() != null)
                {
                    options.setSuspendContainers(parameters.getSuspend());
                }
            }
            else if (sbarCache != null)
            {
                options.setStreamBaseArchiveCache(sbarCache.toMap());
            }

            // convert HOCON into XML
            SBDConfigGenerator.GenerateResult result = new SBDConfigGenerator(options).generate();
            // These results feed setEngineSystemProperties, testListenPort, getListenPort and the
            // fragment constructor in deployFragment.
            sbDeployFile = result.getSBDeployFile().toFile();
            sbConfFile = result.getSBConfFile().toFile();
            configuredPort = result.getSBListenPort();
            // add StreamBase-specific engine system properties for StreamBase internals
            getEngineSystemProperties().putAll(result.getEngineSystemProperties());

            getLogger().trace("engine sbdeploy file is {}", sbDeployFile);
            getLogger().trace("engine sbconf file is {}", sbConfFile);
            getLogger().trace("configured listen port is {}", configuredPort);
        }
        catch (ValidationException | IOException e)
        {
            // this exception needs to be a ComponentException for the DTM platform to handle it properly
            throw new ComponentException(e.getLocalizedMessage(), e);
        }
    }
}
