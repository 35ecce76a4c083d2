/*
 * Deploys and terminates a LiveView fragment from engine lifecycle hooks inherited from
 * FragmentNotifier, acting only when the system property com.tibco.ep.dtm.fragment.type equals
 * "ep-liveview-fragment". Deployment parses launch arguments into Parameters, generates an sbconf
 * file, an EventFlow port and engine system properties from HOCON, validates and then chooses
 * listen ports, prepares the project output directory and H2 database, and passes everything to
 * startFragment as a LiveViewFragment. For ports, a launch argument wins over system properties or
 * the configured port, 0 asks for an unused port, and -1 leaves a listener unset. Steps share
 * fields and JVM system properties written by one step and read by a later one, so
 * deployFragment's order must be kept.
 */
package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.component.ComponentException;
import com.streambase.liveview.server.dtmmarket.AlertServiceMgr;
import com.streambase.liveview.server.dtmmarket.LDMServer;
import com.streambase.liveview.server.dtmmarket.MarketHATable;
import com.streambase.liveview.server.dtmmarket.MarketWatcher;
import com.streambase.liveview.server.persistence.model.StorageTransactionalModel;
import com.streambase.liveview.server.persistence.model.ldm.AlertSTM;
import com.streambase.liveview.server.persistence.model.ldm.WorkspaceSTM;
import com.streambase.liveview.server.persistence.notifications.Notification;
import com.streambase.liveview.server.persistence.notifications.PersistentStoreNotificationProvider;
import com.streambase.liveview.server.util.ResourceUtilityLock;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.ldm.configuration.ldmengine.LDMConfigGenerator;
import com.tibco.ep.streambase.configuration.sbengine.SBDConfigGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

class LiveViewNotifier extends FragmentNotifier {

    static {
        // Explicit references to LiveView server classes
        Class<?> hack = LDMServer.class;
        // The class literals are resolved when this static block runs, so each named LiveView
        // server class must be loadable before this class can initialize; the asserts test a value
        // that is never null and are skipped when assertions are disabled.
        assert hack != null;

        hack = MarketHATable.class;
        assert hack != null;

        hack = PersistentStoreNotificationProvider.class;
        assert hack != null;

        hack = AlertSTM.class;
        assert hack != null;

        hack = WorkspaceSTM.class;
        assert hack != null;

        hack = StorageTransactionalModel.class;
        assert hack != null;

        hack = MarketWatcher.class;
        assert hack != null;

        hack = Notification.class;
        assert hack != null;

        hack = ResourceUtilityLock.class;
        assert hack != null;

        hack = AlertServiceMgr.class;
        assert hack != null;
    }

    static final int LV_START_PORT = 0; // start port passed to getUnusedPort
    private static final String LV_PROJECTS_PATH = "lv-project-output/";

    private static final String LV_H2_DB = "LiveView.h2.db";
    private static final String LV_SYSTEMDATA_DIR_SYS_PROP = "liveview.systemdata.directory";
    private static final String RESOURCES_FOLDER = "resources";

    /**
     * Set by convertHoconToXML and dereferenced in deployFragment, so conversion must run first;
     * it is null until then.
     */
    private Path sbconfFile;

    private int sbListenPort;
    /**
     * EventFlow listen port from the generated configuration; setListenPorts and testListenPorts
     * use it only when the port launch argument is absent or negative, and 0 here asks for an
     * unused port.
     */
    private int configuredSBListenPort;
    /**
     * Both LiveView ports hold -1 when no listener of that kind is requested, or an explicit or
     * allocated port number otherwise.
     */
    private int ldmSecureListenPort;
    private int ldmNonSecureListenPort;

    private static final String _JAVA_CLASS_PATH_PROPERTY = "java.class.path";
    private static final String _FRAGMENTS_FOLDER = "fragments";

    /**
     * In a devops launch, as decided by isLDMDevopsLaunch, this hook deploys nothing and
     * preConfigurationTerminate likewise skips termination.
     */
    protected void postConfigurationInitialize() throws ComponentException {
        if (!isSupportedTarget()) return;
        if (!isLDMDevopsLaunch()) postApplicationConfigurationInitialize();
    }

    /**
     * The temporary directory is configured before the target check, so it is set even for an
     * unsupported fragment type; once isInitialized reports true, repeat calls return at once.
     */
    protected void postApplicationConfigurationInitialize() throws ComponentException {
        if (isInitialized()) return;
        checkForDebug();
        configureTempDirectory(getOutputDirectory());
        if (!isSupportedTarget()) return;
        deployFragment(getApplicationParameters());
    }

    /**
     * Service records are removed here and again in preApplicationConfigurationTerminate, so
     * outside devops launches removeServiceRecords runs twice.
     */
    protected void preConfigurationTerminate() {
        removeServiceRecords();
        if (!isLDMDevopsLaunch()) preApplicationConfigurationTerminate();
    }

    /**
     * Record removal happens before the target and isTerminated checks, so it runs for every
     * fragment type.
     */
    protected void preApplicationConfigurationTerminate() {
        removeServiceRecords();
        if (!isSupportedTarget()) return;
        if (isTerminated()) return;
        terminateFragment();
    }

    /**
     * Stores the three chosen ports in fields for deployFragment; it runs after testListenPorts,
     * so explicitly named ports are checked before any unused port is requested. Each
     * getUnusedPort call receives the ports picked earlier, secure then non-secure then EventFlow,
     * and may receive -1 for an unset one.
     */
    private void setListenPorts(Parameters fragmentParameters) throws ComponentException {

        final String ldmSecureListenPortSystemProperty = System.getProperty("liveview.ssl.port");
        // Only the exact value "0" requests a secure port; a missing property or any other value,
        // such as "9443", sets the field to -1.
        if ("0".equals(ldmSecureListenPortSystemProperty)) {
            // set the secure listen port to unused port
            getLogger().trace("command line specifies LiveView client API secure listen port 0, getting unused port");
            ldmSecureListenPort = getUnusedPort(LV_START_PORT);
        } else {
            if (ldmSecureListenPortSystemProperty == null) {
                getLogger().trace("configuration specifies no LiveView client API secure listen port");
            } else {
                getLogger().trace("configuration specifies LiveView client API secure listen port {}", ldmSecureListenPortSystemProperty);
            }
            // leave the secure listen port unset
            ldmSecureListenPort = -1;
        }

        // computing or allocating the non-secure listener value
        final String ldmNonSecureListenPortSystemProperty = System.getProperty("liveview.port");
        // Precedence: a liveviewport argument of 0 or more wins; otherwise an unused port is
        // allocated when neither liveview.port nor liveview.ssl.port is set, or when liveview.port
        // is "0". Example: no argument (getLiveViewPort returns -1) and no properties gives an
        // allocated port; liveview.ssl.port "0" alone gives -1.
        if (fragmentParameters.getLiveViewPort() == 0) {
            // set the non-secure listen port to unused port
            getLogger().trace("command line specifies LiveView client API non-secure listen port 0, getting unused port");
            ldmNonSecureListenPort = getUnusedPort(LV_START_PORT, ldmSecureListenPort);
        } else if (fragmentParameters.getLiveViewPort() > 0) {
            // set the non-secure listen port to launch parameter
            getLogger().trace("command line specifies LiveView client API non-secure listen port {}", fragmentParameters.getLiveViewPort());
            ldmNonSecureListenPort = fragmentParameters.getLiveViewPort();
        } else if (ldmNonSecureListenPortSystemProperty == null && ldmSecureListenPortSystemProperty == null) {
            getLogger().trace("command line and configuration specify no LiveView client API secure or non-secure listen port, getting unused port for non-secure listener");
            ldmNonSecureListenPort = getUnusedPort(LV_START_PORT, ldmSecureListenPort);
        } else if ("0".equals(ldmNonSecureListenPortSystemProperty)) {
            getLogger().trace("configuration specifies LiveView client API non-secure listen port 0, getting unused port");
            ldmNonSecureListenPort = getUnusedPort(LV_START_PORT, ldmSecureListenPort);
        } else {
            if (ldmNonSecureListenPortSystemProperty == null) {
                getLogger().trace("configuration specifies no LiveView client API non-secure listen port");
            } else {
                getLogger().trace("configuration specifies LiveView client API non-secure listen port {}", ldmNonSecureListenPortSystemProperty);
            }
            // Reached when liveview.port names a value other than "0", or when only
            // liveview.ssl.port is set; the non-secure field is then left unset.
            ldmNonSecureListenPort = -1;
        }

        // computing or allocating the EventFlow listener
        if (fragmentParameters.getPort() == 0) {
            // set the EventFlow listen port to unused port
            getLogger().trace("command line specifies EventFlow listen port 0, getting unused port");
            // Same order as above with the configured port in place of the properties: argument 0
            // allocates, a positive argument is used, else configuredSBListenPort 0 allocates and
            // any other configured value is used as is.
            sbListenPort = getUnusedPort(LV_START_PORT, ldmNonSecureListenPort, ldmSecureListenPort);
        } else if (fragmentParameters.getPort() > 0) {
            // set the EventFlow listen port to launch parameter
            getLogger().trace("command line specifies EventFlow listen port {}", fragmentParameters.getPort());
            sbListenPort = fragmentParameters.getPort();
        } else if (configuredSBListenPort == 0) {
            getLogger().trace("configuration specifies EventFlow listen port 0, getting unused port");
            sbListenPort = getUnusedPort(LV_START_PORT, ldmNonSecureListenPort, ldmSecureListenPort);
        } else {
            getLogger().trace("configuration specifies EventFlow listen port {}", configuredSBListenPort);
            sbListenPort = configuredSBListenPort;
        }

    }

    /**
     * Checks explicitly named ports for availability before setListenPorts runs, collecting every
     * problem into one comma-separated message and throwing a single ComponentException at the
     * end. Ports given as 0, negative or unset are not tested.
     */
    private void testListenPorts(Parameters fragmentParameters) throws ComponentException {
        // Each append first adds ", " when the builder is not empty, so two problems read "A is in
        // use, B is in use".
        StringBuilder sb = new StringBuilder();
        int n;

        // check the secure port
        final String sysPropSecurePort = System.getProperty("liveview.ssl.port");
        if (sysPropSecurePort != null) {
            try {
                // A negative secure value passes with no message and no check; a non-numeric one
                // such as "abc" adds a not-valid message.
                n = Integer.parseInt(sysPropSecurePort);
                if (n == 0) {
                    getLogger().trace("configuration specifies LiveView client API secure listen port 0, no need to check availability");
                } else if (n > 0) {
                    getLogger().trace("configuration specifies LiveView client API secure listen port {}, testing availability", n);
                    if (!isPortAvailable(n)) {
                        if (sb.length() > 0)
                            sb.append(", ");
                        // The ##### pattern formats without grouping, so port 10000 prints as
                        // "10000" rather than "10,000".
                        sb.append(MessageFormat.format("LiveView client API secure listen port \"{0,number,#####}\" is in use", n));
                    }
                }
            } catch (NumberFormatException e) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(MessageFormat.format("LiveView client API secure listen port \"{0}\" is not a valid port number", sysPropSecurePort));
            }
        }

        // check non-secure listener port
        int ldmNonSecureListenPort = -1;
        // The local ldmNonSecureListenPort declared above shadows the field, which stays untouched
        // here; brokenPort records that liveview.port failed to parse.
        boolean brokenPort = false;
        if (fragmentParameters.getLiveViewPort() == 0) {
            getLogger().trace("command line specifies LiveView client API non-secure listen port 0, no need to check availability");
            ldmNonSecureListenPort = fragmentParameters.getLiveViewPort();
        } else if (fragmentParameters.getLiveViewPort() > 0) {
            getLogger().trace("command line specifies LiveView client API non-secure listen port {}, testing availability", fragmentParameters.getLiveViewPort());
            ldmNonSecureListenPort = fragmentParameters.getLiveViewPort();
        } else {
            // fall back to the configured non-secure port
            final String sysPropNonSecurePort = System.getProperty("liveview.port");
            if (sysPropNonSecurePort != null) {
                try {
                    n = Integer.parseInt(sysPropNonSecurePort);
                    if (n == 0) {
                        getLogger().trace("configuration specifies LiveView client API non-secure listen port 0, no need to check availability");
                        ldmNonSecureListenPort = n;
                    } else if (n > 0) {
                        getLogger().trace("configuration specifies LiveView client API non-secure listen port {}, testing availability", n);
                        ldmNonSecureListenPort = n;
                    }
                } catch (NumberFormatException e) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(MessageFormat.format("LiveView client API non-secure listen port \"{0}\" is not a valid port number", sysPropNonSecurePort));
                    brokenPort = true;
                }
            }
        }
        // Setting 0 only changes the trace output: the > 0 test below skips both 0 and -1, so no
        // availability check happens either way.
        if (sysPropSecurePort == null && ldmNonSecureListenPort == -1) {
            if (!brokenPort) {
                ldmNonSecureListenPort = 0;
                getLogger().trace("configuration and command line do not specify a LiveView client API non-secure listen port, no need to check availability");
            }
        }
        if (ldmNonSecureListenPort > 0 && !isPortAvailable(ldmNonSecureListenPort)) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(MessageFormat.format("LiveView client API non-secure listen port \"{0,number,#####}\" is in use", ldmNonSecureListenPort));
        }

        // Another local that shadows the field; the EventFlow port follows the same
        // argument-then-configured order as setListenPorts.
        int sbListenPort;
        // check the EventFlow listen port
        if (fragmentParameters.getPort() == 0) {
            getLogger().trace("command line specifies EventFlow listen port 0, no need to check availability");
            sbListenPort = fragmentParameters.getPort();
        } else if (fragmentParameters.getPort() > 0) {
            getLogger().trace("command line specifies EventFlow listen port {}, testing availability", fragmentParameters.getPort());
            sbListenPort = fragmentParameters.getPort();
        } else if (configuredSBListenPort == 0) {
            getLogger().trace("configuration specifies EventFlow listen port 0, no need to check availability");
            sbListenPort = configuredSBListenPort;
        } else if (configuredSBListenPort > 0) {
            getLogger().trace("command line specifies EventFlow listen port {}, testing availability", configuredSBListenPort);
            sbListenPort = configuredSBListenPort;
        } else {
            assert false : String.format("expected to test a non-negative configured EventFlow port number for availability, but was %d", configuredSBListenPort);
            return;
        }

        if (sbListenPort > 0 && !isPortAvailable(sbListenPort)) {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(MessageFormat.format("EventFlow client API listen port \"{0,number,#####}\" is in use", sbListenPort));
        }

        // All collected problems leave in one exception; with none the method returns normally.
        if (sb.length() > 0)
            throw new ComponentException(sb.toString());
    }

    /**
     * Sets liveview.project.out, which configureLDMH2DB reads, unless it is already set; devops
     * launches use the engine output directory.
     */
    private void configureProjectOutputDirectory() {
        String existingOutputDirectory = System.getProperty("liveview.project.out");
        if (existingOutputDirectory != null) {
            getLogger().info("Using specified project output directory property " + existingOutputDirectory);
        } else if (isLDMDevopsLaunch()) {
            getLogger().debug("Setting LiveView project output directory system property {} to {}", "liveview.project.out",
                    this.getOutputDirectory());
            System.setProperty("liveview.project.out", this.getOutputDirectory().toString());
        } else {
            final String engineName = System.getProperty("com.kabira.platform.engine.name");
            final String nodeInstallDirectory = System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory");
            // Example: nodeInstallDirectory /opt/node and engine name e1 give
            // /opt/node/lv-project-output/e1.
            final Path projectOutFolder = Paths.get(nodeInstallDirectory).resolve(LV_PROJECTS_PATH).resolve(engineName);
            try {
                Files.createDirectories(projectOutFolder);
                getLogger().debug("Setting LiveView project output directory system property {} to {}", "liveview.project.out", projectOutFolder);
                System.setProperty("liveview.project.out", projectOutFolder.toString());
            } catch (IOException e) {
                // If the directory cannot be created the property falls back to the engine output
                // directory, and the failure is logged only at debug level.
                getLogger().debug("Error creating LiveView project output directory {}: {}", projectOutFolder, e);
                getLogger().debug("Setting LiveView project output directory system property {} to {}", "liveview.project.out", this.getOutputDirectory());
                System.setProperty("liveview.project.out", this.getOutputDirectory().toString());
            }
        }
    }

    private void configureLDMH2DB(final Parameters fragmentParameters) throws ComponentException {
        // Copy the H2 database class path resource to its destination unless a database already exists there.

        Path h2Destination = null;
        // Outside devops launches, use the deployed project's "resources" folder when it exists.
        if (fragmentParameters.getProject() != null && !isLDMDevopsLaunch()) {
            // Resolves a "resources" folder beside the project: project /work/app/proj gives
            // /work/app/resources once normalize removes the "..".
            final Path deployResourceFolder = Paths.get(fragmentParameters.getProject()).resolve("..").resolve(RESOURCES_FOLDER).normalize();
            if (Files.isDirectory(deployResourceFolder)) {
                // The system data directory property is set only when this folder exists;
                // otherwise the database goes under the project output directory below.
                System.setProperty(LV_SYSTEMDATA_DIR_SYS_PROP, deployResourceFolder.toString());
                h2Destination = deployResourceFolder.resolve(LV_H2_DB);
            }
        }

        if (h2Destination == null) {
            // Relies on configureProjectOutputDirectory having set liveview.project.out; example:
            // /opt/node/lv-project-output/e1/lv-systemdata/LiveView.h2.db.
            h2Destination = Paths.get(System.getProperty("liveview.project.out")).resolve("lv-systemdata").resolve(LV_H2_DB);
        }

        // The resource is looked up through the context class loader by the bare name
        // LiveView.h2.db; when it is absent no copy is made and the method returns normally.
        final InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(LV_H2_DB);
        if (is == null) {
            getLogger().debug("No H2 database class path resource at /{}, no copy performed", LV_H2_DB);
        } else {
            try {
                if (Files.exists(h2Destination)) {
                    getLogger().debug("H2 database already exists at {}, no copy performed", h2Destination);
                } else {
                    getLogger().info("H2 database class path resource exists at /{} and no H2 database at {}, copying database", LV_H2_DB, h2Destination);
                    Files.createDirectories(h2Destination.getParent());
                    // Files.copy without options refuses to overwrite, which matches the existence
                    // check above; an existing database is never replaced.
                    Files.copy(is, h2Destination);
                }
            } catch (final IOException e) {
                throw new ComponentException(MessageFormat.format("error copying class path resource /{0} to {1}: {2}",
                        LV_H2_DB, h2Destination, e.getLocalizedMessage()), e);
            } finally {
                // Once opened, the stream is closed on every path, whether the copy ran, was
                // skipped or failed.
                try {
                    is.close();
                } catch (final IOException e) {
                    throw new ComponentException(MessageFormat.format("error closing path resource /{0} stream: {1}",
                            LV_H2_DB, e.getLocalizedMessage()), e);
                }
            }
        }
    }

    /**
     * Retrieve the project directory.
     * <p>
     * Search the class path for the fragment home directory. If it cannot be found, default back
     * to the project parameter.
     *
     * @param fragmentParameters command line parameters
     * @return the project directory
     */
    private File getProjectDirectory(final Parameters fragmentParameters) {
        final String engineName = System.getProperty("com.kabira.platform.engine.name");
        final String classPath = System.getProperty(_JAVA_CLASS_PATH_PROPERTY);
        final String fragmentID = System.getProperty("com.tibco.ep.dtm.fragment.identifier");
        String foundFragmentFolder = null;

        getLogger().debug("Finding fragment home directory for " + engineName);
        if (classPath != null && fragmentID != null) {
            // Splits on the platform path separator and keeps the first directory element ending
            // in fragments followed by the fragment id, e.g. /x/fragments/f1 for id f1 with "/" as
            // separator; both the id and class path properties must be set.
            final String[] cp = classPath.trim().split(File.pathSeparator);
            for (String cpElement : cp) {
                final String wantSuffix = _FRAGMENTS_FOLDER + File.separator + fragmentID;
                if (!Files.isDirectory(Paths.get(cpElement)))
                    continue;

                if (cpElement.endsWith(wantSuffix)) {
                    foundFragmentFolder = cpElement;
                    break;
                }
            }
        }
        if (foundFragmentFolder != null) {
            getLogger().debug("Fragment home directory is " + foundFragmentFolder);
            return new File(foundFragmentFolder);
        }
        getLogger().debug("No fragment home directory on class path, defaulting to " + fragmentParameters.getProject());
        return new File(fragmentParameters.getProject());
    }

    @Override
    boolean isSupportedTarget() {
        // Exact, case-sensitive comparison; a missing property counts as unsupported.
        final String fragmentType = System.getProperty("com.tibco.ep.dtm.fragment.type");
        return fragmentType != null && fragmentType.equals("ep-liveview-fragment");
    }

    @Override
    void deployFragment(final String[] applicationParameters) throws ComponentException {

        // Order matters: conversion fills sbconfFile and configuredSBListenPort, which the port
        // steps and LiveViewFragment read, and configureProjectOutputDirectory must precede
        // configureLDMH2DB, which reads the property it sets.
        Parameters fragmentParameters = new Parameters(applicationParameters);

        processHoconConfiguration(fragmentParameters);

        convertHoconToXML();

        setEngineSystemProperties();

        testListenPorts(fragmentParameters);

        setListenPorts(fragmentParameters);

        long startTimeMilliseconds = System.currentTimeMillis();

        configureCompilerCache();

        configureProjectOutputDirectory();

        configureLDMH2DB(fragmentParameters);

        // An absent suspend argument becomes false; the fragment gets the three chosen ports,
        // where -1 marks an unset LiveView listener.
        startFragment(
                new LiveViewFragment(
                        startTimeMilliseconds,
                        (fragmentParameters.getSuspend() == null ? false : fragmentParameters.getSuspend()),
                        sbListenPort,
                        ldmSecureListenPort,
                        ldmNonSecureListenPort,
                        sbconfFile.toFile(),
                        getProjectDirectory(fragmentParameters),
                        fragmentParameters));
    }

    private boolean isLDMDevopsLaunch() {
        // Boolean.parseBoolean returns false for a missing property, so a supported fragment
        // counts as a devops launch unless com.tibco.ep.dtm.deploy.tool.used is "true" in any
        // letter case.
        return isSupportedTarget() && ! Boolean.parseBoolean(System.getProperty("com.tibco.ep.dtm.deploy.tool.used"));
    }

    @Override
    protected void setEngineSystemProperties() {
        // Both properties are set before super.setEngineSystemProperties, so they are in place
        // when it runs; liveview.sbar.use.dates is set only outside devops launches.
        if (!isLDMDevopsLaunch()) System.setProperty("liveview.sbar.use.dates", "false");
        System.setProperty("liveview.delegate.shutdown.lifecycle", Boolean.TRUE.toString());
        super.setEngineSystemProperties();
    }

    private void convertHoconToXML() throws ComponentException {
        final String engineName = System.getProperty("com.kabira.platform.engine.name");
        getLogger().debug("Converting HOCON to LDM system properties and SB configuration files for engine " + engineName);

        try {
            // The generator works in the engine output directory; its result supplies the sbconf
            // file path, the configured EventFlow port and engine system properties.
            SBDConfigGenerator.ConfigOptions options =
                    new SBDConfigGenerator.ConfigOptions().setEngineName(engineName).setEngineInstanceFolder(getOutputDirectory().toPath());
            SBDConfigGenerator.GenerateResult result = new LDMConfigGenerator(options).generate();
            sbconfFile = result.getSBConfFile();
            configuredSBListenPort = result.getSBListenPort();

            // Generated properties are merged into the shared map, replacing entries that have the
            // same key.
            getEngineSystemProperties().putAll(result.getEngineSystemProperties());

            getLogger().trace("engine sbconf file is {}", sbconfFile);
            getLogger().trace("configured listen port is {}", configuredSBListenPort);
        } catch (ValidationException | IOException e) {
            // Validation and I/O failures both surface as ComponentException with the original as
            // cause, stopping deployFragment before any port work.
            throw new ComponentException(e.getLocalizedMessage(), e);
        }
        getLogger().debug("Converted sbconf file is " + sbconfFile);
    }

}
