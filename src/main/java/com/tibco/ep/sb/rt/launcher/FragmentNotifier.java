package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.switchadmin.Configuration;
import com.kabira.platform.switchadmin.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;
import com.tibco.ep.sb.ads.internal.ArtifactReplication;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native layer notifier that is common for all fragment types.
 */
public abstract class FragmentNotifier
        extends Notifier
{
    /**
     * Fragment reference.
     */
    private Fragment fragment;

    /**
     * True when notifier is in an initialized state.
     */
    private StatusFlag initializationStatus;

    /**
     * True when notifier is in a terminated state.
     */
    private StatusFlag terminationStatus;

    /**
     * Active hocon configurations.
     */
    private final List<ActiveConfiguration> configurations = new ArrayList<>();

    /**
     * Created per instance with getClass(), so log output carries the subclass name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Staged values that setEngineSystemProperties applies only where no system property is
     * already set.
     */
    private final Map<String, String> engineSystemProperties = new HashMap<>();

    /**
     * shared static instance
     */
    private static CachedEngineNotifier cachedEngineNotifier;


    private static final String APPLICATION_DEBUG_PROP = "streambase.appgen.debug"; //$NON-NLS-1$

    /**
     * JDK style cross compiler options to enable debugging
     */
    private static final String CODEGEN_COMPILE_PROP = "streambase.codegen.compile-debug"; //$NON-NLS-1$
    private static final String CODEGEN_COMPILE_VALUE = "-g:vars,lines"; //$NON-NLS-1$

    /**
     * Property for sbproc to store compiler cache files in.
     */
    private static final String COMPILER_CACHE_PROP = "streambase.codegen.cachedir"; //$NON-NLS-1$

    /**
     * HOCON configuration filename suffix.
     */
    private static final String HOCON_SUFFIX = ".conf"; //$NON-NLS-1$

    /**
     * StreamBase home directory for sbproc.
     */
    private static final String STREAMBASE_HOME_PROP = "streambase.home"; //$NON-NLS-1$

    /**
     * Initialize the notifier.
     *
     * @throws ComponentException The notifier failed to initialize.
     */
    @Override
    protected void preConfigurationInitialize()
            throws ComponentException
    {
        // The flags must exist before any is/set call, because those calls assert a non-null flag.
        initializationStatus = new StatusFlag();
        terminationStatus = new StatusFlag();
        getOrCreateCachedEngineNotifier();
       

    }

    /**
     * Terminate the notifier.
     */
    @Override
    protected void postConfigurationTerminate()
    {
        // Clean up the native flag
        ManagedObject.delete(terminationStatus);
        ManagedObject.delete(initializationStatus);
        // This clears the static shared notifier for every FragmentNotifier in the process.
        removeCachedEngineNotifier();

    }

    /**
     * setTerminated asserts it has not already run, so a second call fails when assertions are on.
     * Replication shuts down before the fragment does. Startup-only configuration processing is
     * allowed again, undoing startFragment, before the HOCON configurations are deactivated.
     */
    protected void terminateFragment()
    {
        setTerminated();

        // If no fragment was started, only the termination flag changes.
        if (fragment == null){
            return;
        }

        ArtifactReplication.shutdown();
        fragment.shutdownFragment();
        StartupOnlyProcessedConfiguration.allowCurrentEngineStartupConfigurationProcessing(true);
        deactivateHoconConfiguration();
        logger.debug("fragment {} terminated", fragment.getFragmentIdentifier());
        fragment = null;
    }

    /**
     * Returns true if the target platform is supported.
     */
    abstract boolean isSupportedTarget();

    /**
     * Deploy a fragment.
     */
    abstract void deployFragment(String [] args)
            throws ComponentException;

    /**
     * Returns true if the fragment has been setup ready for execution.
     */
    protected boolean isInitialized(){
        assert initializationStatus != null : "isInitialized sees no initialization status object"; //$NON-NLS-1$
        return initializationStatus.status;
    }

    private void setInitialized(){
        assert initializationStatus != null : "setInitialized sees no initialization status object"; //$NON-NLS-1$
        // A fragment can be marked initialized only once.
        assert initializationStatus.status == false : "setInitialized sees status is already initialized"; //$NON-NLS-1$
        initializationStatus.status = true;
    }

    /**
     * Returns true if the fragment has been terminated.
     */
    protected final boolean isTerminated() {
        assert terminationStatus != null : "isTerminated sees no termination status object"; //$NON-NLS-1$
        return terminationStatus.status;
    }

    protected final void setTerminated(){
        assert terminationStatus != null : "setTerminated sees no termination status object"; //$NON-NLS-1$
        assert terminationStatus.status == false : "setTerminated sees status is already terminated"; //$NON-NLS-1$
        terminationStatus.status = true;
    }

    protected Logger getLogger(){
        return logger;
    }

    /**
     * get space used to store all properties to be set as system properties
     * @return settings to be set later
     */
    protected Map<String,String> getEngineSystemProperties() {
        return engineSystemProperties;
    }

    /**
     * Apply the stored engine system properties that are not already set.
     */
    protected void setEngineSystemProperties(){
        for (Map.Entry<String,String> ent: engineSystemProperties.entrySet()) {
            String existingValue = System.getProperty(ent.getKey());
            // A value that is already set always wins; a differing engine value is only logged at
            // debug level.
            if (existingValue != null) {
                if (!existingValue.equals(ent.getValue())) {
                    logger.debug("System property \"{}\" already set to \"{}\", ignoring engine value \"{}\"",
                                 ent.getKey(), existingValue, ent.getValue());
                }
                continue;
            }
            logger.debug("Setting system property {}={}", ent.getKey(), ent.getValue());
            System.setProperty(ent.getKey(), ent.getValue());
        }
    }

    /**
     * A startPort of 0 means random ports in 1025..65535, with up to 65536 draws that may repeat.
     * Otherwise ports are tried one by one from startPort up to 65535. Excluded ports are never
     * returned.
     */
    protected int getUnusedPort(int startPort, int... excludes)
            throws ComponentException
    {
        boolean useRandom = startPort == 0;
        if (useRandom) {
            logger.trace("finding random unused port above 1024"); //$NON-NLS-1$
        } else {
            logger.trace("finding unused port starting at {} and incrementing by one", startPort); //$NON-NLS-1$
        }

        for (int i = startPort; i < 65536; ++i) {
            int candidate = (useRandom) ? ThreadLocalRandom.current().nextInt(1025, 65536) : i;
            boolean excluded = false;
            for (int exclude : excludes) {
                if (candidate == exclude) {
                    logger.trace("ignoring excluded port {}", exclude); //$NON-NLS-1$
                    excluded = true;
                }
            }

            if (!excluded && isPortAvailable(candidate)) {
                return candidate;
            }
        }

        // The count is the maximum number of loop iterations, which can exceed the ports actually
        // tested, since excluded ports are counted too.
        final String msg = MessageFormat.format("Tried {0} times to allocate an unused listen port, and failed",
                                                65536 - startPort);
        throw new ComponentException(msg);
    }

    /**
     * Return true if port is not in use.
     *
     * @param port The port to test.
     */
    protected boolean isPortAvailable(int port)
    {
        // Binds on all interfaces. Any IOException, not only "address in use", counts as
        // unavailable.
        try (ServerSocket socket = new ServerSocket(port)) {
            socket.close();
            logger.trace("port {} is available", port); //$NON-NLS-1$
            return true;
        } catch (IOException ignore) {
            logger.debug("port {} is not available", port); //$NON-NLS-1$
            return false;
        }
    }

    protected final boolean isCachedEngineLaunch(){
        // True only when the property equals "true", ignoring case.
        return Boolean.getBoolean("com.tibco.ep.dtm.cachedEngine");
    }

    protected final void startFragment(Fragment fragment){
        assert !isTerminated();

        getLogger().debug("Starting fragment " + fragment.getFragmentIdentifier());
        StartupOnlyProcessedConfiguration.allowCurrentEngineStartupConfigurationProcessing(false);
        // The fragment is stored before it starts, so terminateFragment still shuts it down if
        // startFragment throws. setInitialized is then skipped.
        this.fragment = fragment;
        fragment.startFragment();
        setInitialized();

    }

    /**
     * Remove the service records of the current fragment, if there is one.
     */
    protected final void removeServiceRecords(){
        if (fragment != null) {
            fragment.removeServiceRecords();
        }
    }

    /**
     * Turn on the fragment debugging properties when the JVM runs with a
     * jdwp agent:
     * <pre>
     * streambase.appgen.debug=true
     * streambase.codegen.compile-debug=-g:vars,lines
     * </pre>
     */
    protected void checkForDebug()
    {
        final List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        // Matches any JVM argument that contains "jdwp" anywhere.
        if (!arguments.toString().contains("jdwp")) { //$NON-NLS-1$
            return;
        }

        // Logged only when the property was unset, but both properties are always overwritten.
        if (System.getProperty(APPLICATION_DEBUG_PROP) == null) {
            logger.info("Enabling fragment debugging"); //$NON-NLS-1$
        }

        System.setProperty(APPLICATION_DEBUG_PROP, Boolean.toString(true));
        System.setProperty(CODEGEN_COMPILE_PROP, CODEGEN_COMPILE_VALUE);
    }

    /**
     * Set the StreamBase home directory system property.
     *
     * @param sbHome StreamBase home directory.
     */
    protected void initializeStreamBase(File sbHome)
            throws ComponentException
    {
        final String value = System.getProperty(STREAMBASE_HOME_PROP);
        // Compares absolute paths, so a relative value already set is replaced.
        if (value != null && value.equals(sbHome.getAbsolutePath())) {
            return; //already set correctly.
        }
        System.setProperty(STREAMBASE_HOME_PROP, sbHome.getAbsolutePath());
        logger.debug("streambase.home is " + sbHome.getAbsolutePath()); //$NON-NLS-1$
    }

    /**
     * Set the java property used by sbproc for its compiler cache directory
     * to the output directory.
     */
    protected void configureCompilerCache()
    {
        final Path cachePath = Paths.get(getOutputDirectory().getPath());
        System.setProperty(COMPILER_CACHE_PROP, cachePath.toString());
        logger.debug("Setting compiler cache prop {} to {}", COMPILER_CACHE_PROP, cachePath); //$NON-NLS-1$
    }

    protected void configureTempDirectory(File outputDirectory){
        logger.debug("Setting {}={}", "streambase.tmpdir", outputDirectory.toString()); //$NON-NLS-1$
        System.setProperty("streambase.tmpdir", outputDirectory.toString());
    }

    /**
     * Process hocon configuration options.
     */
    protected void processHoconConfiguration(Parameters parameters)
            throws ComponentException
    {
    	// The list is treated as HOCON only when its first entry ends in .conf. Later entries are
    	// checked only by assertion when loading.
    	if (parameters.getConfiguration().isEmpty()){
    		return;
    	}

        if (!parameters.getConfiguration().get(0).endsWith(HOCON_SUFFIX)){
            return;
        }

        // try to get hocon configuration file
        List<File> files = new ArrayList<>();
        for (String c : parameters.getConfiguration()) {
            final File file = getResource(c);
            // Every file is resolved before any is activated, so a missing file activates nothing.
            if (file == null) {
                throw new ComponentException("Cannot find configuration file " + c);
            }
            files.add(file);
        }
        loadActivateConfiguration(files, parameters);
    }

    /**
     * Load hocon configuration options.
     */
    private void loadActivateConfiguration(List<File> configurations, Parameters parameters)
            throws ComponentException
    {
        // get the hocon substitutions files
        final String substitutionFile = parameters.getSubstitutionFile();
        // Must not be null, since length() is called on it. Substitutions read from a file replace
        // this value.
        String substitutions = parameters.getSubstitutions();

        // both substitutionFile and substitutions refer to configuration substitutions.
        // at most one of them may be set.
        assert substitutions.length() == 0 || substitutionFile == null : this;

        if (substitutions.length() != 0) {
            logger.info("Using substitutions " + substitutions);
        }

        if (substitutionFile != null) {

            // get the file
            final File file = getResource(substitutionFile);
            if (file == null){
                throw new ComponentException("Cannot find substitution file " + substitutionFile);
            }

            final Path path = Paths.get(file.getAbsolutePath());
            logger.info("Using substitution file " + substitutionFile);

            // get the substitions from the file
            try {
                // Decoded with the platform default charset.
                substitutions = new String(Files.readAllBytes(path));
            } catch (IOException ex) {
                throw new ComponentException("Cannot read substitution file " + substitutionFile);
            }
        }

        // Files are activated in order. If one fails, the earlier ones stay active and recorded,
        // so deactivateHoconConfiguration can still undo them.
        for (File c : configurations) {
            assert c.getName().endsWith(HOCON_SUFFIX) : c;

            try {
                final Configuration config = com.kabira.platform.switchadmin.Configuration.loadFile(c.getAbsolutePath(),
                                                                                                    substitutions,
                                                                                                    null);
                config.activate();
                final ActiveConfiguration activeConfiguration = new ActiveConfiguration(Paths.get(c.getAbsolutePath()),
                                                                                        config);
                this.configurations.add(activeConfiguration);
                logger.info("Activated configuration " + activeConfiguration);
            }catch (ConfigurationException ex) {
                throw new ComponentException(ex.getMessage());
            }
        }

    }

    protected void deactivateHoconConfiguration()
    {
        if (configurations.isEmpty()) {
            return;
        }

        // Reversed in place so configurations are deactivated in the opposite order of activation.
        Collections.reverse(configurations);

        for (ActiveConfiguration c : configurations) {
            try {
                c.getConfiguration().deactivate();
                c.getConfiguration().remove();
            }catch (ConfigurationException ex) {
                // A failure is logged and skipped, so the remaining configurations are still
                // deactivated.
                logger.info("Configuration deactivation failed (ignoring error): " + ex.getMessage());
                continue;
            }
            logger.info("Deactivated configuration " + c);
        }
    }


    /**
     * Only for cached engine launches. The first notifier creates the shared instance, and every
     * notifier registers itself with it.
     */
    private void getOrCreateCachedEngineNotifier()
    {
        synchronized (FragmentNotifier.class) {
            if (!isCachedEngineLaunch()) {
                assert cachedEngineNotifier == null : "unexpected cachedEngineNotifier"; //$NON-NLS-1$
                return;
            }

            if (cachedEngineNotifier == null){
                cachedEngineNotifier = new CachedEngineNotifier(this);
            }
            cachedEngineNotifier.addFragmentNotifier(this);
        }
    }

    private void removeCachedEngineNotifier()
    {
        synchronized (FragmentNotifier.class) {
            if (cachedEngineNotifier != null){
                ManagedObject.delete(cachedEngineNotifier);
                cachedEngineNotifier = null;
            }
        }
    }
}
