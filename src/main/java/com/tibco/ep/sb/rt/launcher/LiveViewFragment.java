/*
 * Runs a LiveView project as a StreamBase server fragment. compileProject turns the project
 * directory into a StreamBase application and sbconf, stores the CompilationResult, and points the
 * fragment at those outputs. onServerInstantiate reads that result, so compilation must run first:
 * it builds lv/lvs URIs from the compiled ports, then in one transaction installs notifiers,
 * records the URIs on the Engine, publishes a discovery record and creates the built-in metric,
 * and then waits on the artifact service. Shutdown removes notifiers and asks the LiveView server
 * to stop through the stored URI, falling back to stopping the server directly.
 */
package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.Transaction;
import com.streambase.liveview.client.LiveViewConnection;
import com.streambase.liveview.client.LiveViewConnectionFactory;
import com.streambase.liveview.client.LiveViewException;
import com.streambase.liveview.client.LiveViewProperties;
import com.streambase.liveview.client.internal.Util;
import com.streambase.liveview.client.internal.ws.AbstractLiveViewWebServiceConnection;
import com.streambase.liveview.config.CompilationJob;
import com.streambase.liveview.config.CompilationResult;
import com.streambase.liveview.config.ConfigExceptionType;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.runtime.dtm.notifiers.NotifierManager;
import com.streambase.sb.sbd.StreamBaseNode;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.IService;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.engine.Engine;
import com.tibco.ep.sb.ads.ArtifactException;
import com.tibco.ep.sb.ads.internal.ArtifactService;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngineConfigurationNotifier;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

class LiveViewFragment extends StreamBaseServerFragment {
    /**
     * Kept as a String because it is only used as the value of a system property in
     * onServerInstantiate.
     */
    private final String startTimeMilliSeconds;
    /**
     * Null until compileProject succeeds; afterwards it supplies the ports used to build URIs and
     * the internal credentials used for graceful shutdown.
     */
    private CompilationResult result;
    /**
     * Null until onServerInstantiate gets past its transaction, and also null when neither
     * LiveView port is positive; null makes shutdown take the forced path.
     */
    private String lvShutdownURI;
    /**
     * Assigned only when the discovery record is published, so removeServiceRecords can tell
     * whether there is anything to remove.
     */
    private String serviceName;

    private final Parameters parameters;
    private final File projectDirectory;
    /**
     * These two ports are not used directly; compileProject passes them as port overrides to the
     * compilation job.
     */
    private final int ldmNonSecureListenPort;
    private final int ldmSecureListenPort;

    LiveViewFragment(long startTimeMilliseconds, boolean suspend,
            int sbListenPort, int ldmSecureListenPort,
            int ldmNonSecureListenPort, File sbConf, File projectDirectory,
            Parameters parameters) {
        super(suspend, sbConf, sbListenPort, "LiveView");
        this.startTimeMilliSeconds = Long.toString(startTimeMilliseconds);
        this.ldmNonSecureListenPort = ldmNonSecureListenPort;
        this.ldmSecureListenPort = ldmSecureListenPort;
        this.projectDirectory = projectDirectory;
        this.parameters = parameters;
    }

    

    @Override
    void shutdownFragment() {
        // Teardown order is notifiers, then the LiveView server, then the metrics task.
        getLogger().info("Terminating fragment " + this.getFragmentIdentifier());

        NotifierManager.removeNotifiers();
        gracefulLiveViewFragmentShutdown();
        FragmentMetricsTask.getInstance().stop();
    }

    @Override
    protected void onRunFragment() throws StreamBaseException {
        compileProject(this.parameters);
    }

    @Override
    protected void onServerInstantiate() throws StreamBaseException {
        // Publishes the start time given to the constructor, as epoch milliseconds in text form.
        System.setProperty("com.streambase.starttime",
                this.startTimeMilliSeconds);

        // Identify the remote URI to use on shutdown, and gather other parameters for use in the
        // transaction
        String hostName = Util.getHostName();

        final String lvNonSecureURI =
                (this.result.getLiveViewPort() > 0)
                        && (this.result.getLiveViewSSLPort() <= 0) ?
                    "lv://" + hostName + ":" + this.result.getLiveViewPort() : null;

        // Built whenever the SSL port is positive, regardless of the plain port.
        final String lvSecureURI =
                (this.result.getLiveViewSSLPort() > 0) ?
                    "lvs://" + hostName + ":" + this.result.getLiveViewSSLPort() : null;

        // Notifier installation, URI recording, discovery publishing and metric creation all run
        // inside one platform transaction.
        new Transaction("LiveViewFragment.onServerInstantiate") {
            @Override
            protected void run() throws Rollback {
                NotifierManager.installNotifiers(getSBServer());

                // The StreamBase scheme follows whether the node's own URI is SSL; the port is the
                // server's actual listen port.
                final String sbUri =
                        ((getSBServer().getNode().getEnv().getURI().isSSL() ?
                                SBS_SCHEME : SB_SCHEME) + "://" + hostName+":"+getSBServer().getListenPort());

                // Record the LiveView URIs for other fragments to see
                Engine.setLiveViewFragmentURIs(sbUri, lvNonSecureURI, lvSecureURI);
                // Receives the same nullable LiveView URIs that were recorded on the Engine just
                // before.
                publishServiceRecords(sbUri, lvNonSecureURI, lvSecureURI);

                instantiateFragmentBuiltinMetric(getSBServer(), "liveview");
            }

            private void publishServiceRecords(String sbUri, String nonSecureURI, String secureURI) {
                String serviceAddresses=sbUri;

                // Built from the engine and node name system properties; string concatenation
                // writes "null" for any property that is unset. Stored in the field before
                // publishing so removal is attempted even if publishing fails.
                serviceName = "liveview."+System.getProperty("com.kabira.platform.engine.name")+"."+
                        System.getProperty("com.kabira.platform.node.name");

                if (nonSecureURI != null)
                    serviceAddresses += ","+nonSecureURI;
                if (secureURI != null)
                    serviceAddresses += ","+secureURI;

                Map<String, String> props = new HashMap<>();

                // The Function property advertises either service-only or data-and-service mode,
                // chosen by the LiveViewProperties flag.
                props.put("Function", LiveViewProperties.Server.LIVEVIEW_SERVICES_ONLY ?
                        IService.LiveViewFunction.SERVICE_ONLY.toString() : IService.LiveViewFunction.DATA_AND_SERVICE.toString());

                // A discovery failure is only logged, so the fragment still starts without a
                // service record.
                try {
                    new Publish().add(serviceName, "liveview", Optional.of(serviceAddresses), Optional.of(props));
                } catch (DiscoveryException e) {
                    getLogger().warn("Failed to add LiveView service discovery record for "+serviceName+": "+e.getMessage());
                }

            }
        }.execute();

            // The secure URI wins when present; because the plain URI is null whenever an SSL port
            // is set, this picks whichever single URI exists.
            this.lvShutdownURI = (lvSecureURI != null) ? lvSecureURI : lvNonSecureURI;
            try {
                // Waits on the artifact service for the engine-configured number of milliseconds;
                // an ArtifactException is rethrown wrapped, failing instantiation.
                ArtifactService artifactService = ArtifactService.getArtifactService();
                int waitTimeMilliseconds = StreamBaseEngineConfigurationNotifier.getArtifactServiceWaitTime();
                artifactService.artifactWait(waitTimeMilliseconds, TimeUnit.MILLISECONDS);
            } catch (ArtifactException artifactException) {
                throw new StreamBaseException(artifactException);
            }
    }

    @Override
    protected void removeServiceRecords() {
        // Skips removal when no record was ever published.
        if (this.serviceName != null) {
            try {
                getLogger().debug("removing service record "+this.serviceName);
                // Removal failures are ignored silently, since the fragment is going away.
                new Publish().remove(this.serviceName);
            } catch (DiscoveryException e) {
                // not even worth warning the user
            }
        }
    }

    @Override
    public String toString() {
        // Includes the superclass description after the arrow.
        return "LiveViewFragment [startTimeMilliSeconds="
                + startTimeMilliSeconds + ", result=" + result
                + ", lvShutdownURI=" + lvShutdownURI + ", serviceName="
                + serviceName + ", parameters=" + parameters
                + ", projectDirectory=" + projectDirectory
                + ", ldmNonSecureListenPort=" + ldmNonSecureListenPort
                + ", ldmSecureListenPort=" + ldmSecureListenPort + "] ->"
                + super.toString();
    }

    /**
     * Compile the project
     *
     * @param parameters
     * @throws StreamBaseException
     */
    private void compileProject(Parameters parameters)
            throws StreamBaseException {
        // liveview.services.only defaults to false if the property is not
        // defined
        boolean servicesOnly = com.streambase.sb.util.Util
                .getBooleanSystemProperty("liveview.services.only", false);
        // The output directory comes from the liveview.project.out system property, not from the
        // project directory.
        getLogger().info(
                "Compiling project " + this.projectDirectory.getName()
                        + ", source in " + this.projectDirectory
                        + ", output in " + this.getProjectOutputDirectory());
        getLogger().info(
                "LiveView will run "
                        + (servicesOnly ? "service layer only"
                                : "service and data layers"));

        // Port overrides come from the constructor arguments and the superclass listener port, so
        // compiled ports follow the launcher's choices.
        CompilationJob job = new CompilationJob(this.projectDirectory);
        job.setLiveViewPortOverride(this.ldmNonSecureListenPort);
        job.setLiveViewSSLPortOverride(this.ldmSecureListenPort);
        job.setStreamBasePortOverride(this.getSbListenerPort());
        try {
            // The compiler reads the current sbconf path; after success that path is replaced by
            // the compiled one.
            com.streambase.liveview.config.Compiler compiler = new com.streambase.liveview.config.Compiler(job, this.getSbConfFile()
                    .toString(), servicesOnly);
            this.result = compiler.compile();
        } catch (com.streambase.liveview.config.Compiler.CompilationException | IOException | ConfigExceptionType.ConfigException
                | JAXBException | SAXException e) {
            // All five checked failure types are wrapped into one StreamBaseException, so callers
            // see a single failure kind.
            throw new StreamBaseException("LiveView compilation failed", e);
        }

        /*
         * Set all the system properties compilation has returned.
         */
        for (Map.Entry<String, String> ent : this.result
                .getDeclaredSystemProperties().entrySet()) {
            // Existing system properties win: if foo is already "1" and compilation declares
            // foo=2, foo stays "1". Only unset keys are filled.
            final String existingValue = System.getProperty(ent.getKey());
            if (existingValue == null) {
                getLogger().debug("Setting compilation result system property {}={}", ent.getKey(), ent.getValue());
                System.setProperty(ent.getKey(), ent.getValue());
            }
        }

        // Later server startup uses the compiled application and sbconf in place of the ones given
        // to the constructor.
        this.setTargetPath(this.result.getSBApp().getAbsolutePath());
        this.setSbConfFile(this.result.getSBConf());

        getLogger().info("Project compilation finished.");
        getLogger().debug("Result sbconf file is {}", this.result.getSBConf());
    }

    /**
     * Get the output directory location. This is set via a system property.
     *
     * @return the path to the output directory
     */
    private String getProjectOutputDirectory() {
        // The assertion only fires with assertions enabled; otherwise a missing property returns
        // null, which the log message prints as "null".
        assert System.getProperty("liveview.project.out") != null : "liveview.project.out";
        return System.getProperty("liveview.project.out");
    }

    private void gracefulLiveViewFragmentShutdown() {

        // No URI means there is no LiveView endpoint to ask, so the server is stopped directly.
        if (this.lvShutdownURI == null) {
            this.forceLiveViewFragmentShutdown();
        } else {
            getLogger().debug(
                    "Fragment {} attempting graceful shutdown of LiveView server at {}",
                    this.getFragmentIdentifier(), this.lvShutdownURI);
            // Connects with the internal credentials from the compilation result;
            // try-with-resources closes the connection after the shutdown request is sent.
            try (LiveViewConnection lvconn = LiveViewConnectionFactory
                    .getConnection(this.lvShutdownURI,
                            this.result.getLVInternalUsername(),
                            this.result.getLVInternalPassword())) {
                ((AbstractLiveViewWebServiceConnection) lvconn)
                        .shutdownServer();
            } catch (LiveViewException e) {
                // Only a LiveViewException leads to the forced fallback; the failure is logged
                // with the fragment identifier first.
                getLogger().warn(
                        MessageFormat
                                .format("Graceful shutdown of fragment {0} failed, forcing shutdown: {1}",
                                        this.getFragmentIdentifier(),
                                        e.getLocalizedMessage()));
                this.forceLiveViewFragmentShutdown();
            }
        }
    }

    /**
     * Shuts down this fragment's server directly, instead of asking the
     * LiveView server to shut down gracefully.
     */
    private void forceLiveViewFragmentShutdown() {
        // No server means nothing was started, so there is nothing to stop.
        if (getSBServer() == null) {
            return;
        }
        try {
            // The container manager is shut down before the server itself, and the server is then
            // asked to shut down everything.
            getSBServer().getContainerManager().shutdown(true);
            getSBServer().shutdownServer(StreamBaseNode.SHUTDOWN_EVERYTHING, 0);
        } catch (StreamBaseException e) {
            // Failures are only logged, so shutdownFragment still goes on to stop the metrics
            // task.
            getLogger()
                    .warn(MessageFormat
                                    .format("Fragment {0} failed to shut down: {1}",
                                            this.getFragmentIdentifier(),
                                            e.getLocalizedMessage()));
        }
    }


}
