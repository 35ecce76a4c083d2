/*
 * Starts a TCS flow engine and runs the flow configured for this engine. runFragment initializes
 * the FlowEngine singleton with the engine name from a system property, the deploy port, the
 * thread's context class loader and the output folder. Inside one transaction it collects active
 * EventFlowDeployment and Flow configurations, then acts on them only after the transaction
 * commits. Both lookup helpers use the same filter: an active Version whose groupKindId equals the
 * configuration class's package name, and a config that is not engine-affine or is affine to this
 * engine. shutdownFragment calls shutdown on the same FlowEngine singleton.
 */
package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.streambase.configuration.sbengine.EventFlowDeployment;
import com.tibco.ep.tcs.configuration.tcsengine.Flow;
import com.tibco.ep.tcs.runtime.config.FlowConfig;
import com.tibco.ep.tcs.runtime.engine.FlowEngine;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * TCSFragment is the TCS engine fragment.
 */
class TCSFragment
        extends Fragment
{
    private final int deployListenPort;

    private final Path outputFolder;

    TCSFragment(int deployListenPort, Path outputFolder)
    {
        super("TCS");

        this.deployListenPort = deployListenPort;
        this.outputFolder = outputFolder;
    }

    @Override
    protected int runFragment() throws Throwable
    {
        getLogger().debug("Running fragment " + getFragmentIdentifier());

        FlowEngine.getInstance().init(System.getProperty("com.kabira.platform.engine.name"), deployListenPort, Thread.currentThread().getContextClassLoader(),
                outputFolder);

        // The results are passed out through one-element arrays and a final map because the
        // anonymous Transaction subclass can only capture effectively final locals.
        final FlowConfig[] activatedFlow = new FlowConfig[1];
        final Map<String, EventFlowDeployment> efdMap = new HashMap<String, EventFlowDeployment>();
        final Throwable[] singletonLookupError = new Throwable[1];

        new Transaction("TCSFragment.runFragment")
        {
            @Override
            protected void run() throws Rollback
            {
                // Any EventFlowDeployment found here makes runFragment fail after the transaction,
                // before the Flow is considered.
                efdMap.putAll(getAllForEngine(EventFlowDeployment.class));
                try
                {
                    Flow dtmFlowConfig;

                    dtmFlowConfig = getSingletonForEngine(Flow.class);

                    if (dtmFlowConfig != null)
                    {
                        activatedFlow[0] = new FlowConfig(dtmFlowConfig);
                    }
                    else
                    {
                        // A null Flow is not an error: the engine then waits for a flow to be
                        // activated.
                        activatedFlow[0] = null;
                    }
                }
                catch (ValidationException e)
                {
                    // Delay throwing validation exceptions until the transaction
                    // has completed.
                    singletonLookupError[0] = e;
                }
            }

        }.execute();

        // This check runs after execute() returns, so the ConfigurationException is raised outside
        // the transaction. For example, two matching deployments named a and b give the message
        // count 2 with names [a, b].
        if (efdMap.size() > 0)
        {
            throw new ConfigurationException(MessageFormat.format(
                    "A TCS engine cannot have EventFlowDeployment configurations associated with it, and this engine has {0} of them with names: {1} ",
                    efdMap.size(), efdMap.keySet()));
        }

        // If an error occurred during the transaction to do the above loops, throw it now
        if (singletonLookupError[0] != null)
        {
            // The stored error is always a ValidationException; it is rethrown as a Throwable,
            // which runFragment declares.
            throw singletonLookupError[0];
        }

        // Run the activated DTM flow, if any, now that the transaction has committed
        if (activatedFlow[0] != null)
        {
            getLogger().debug("Engine for {} found flow \"{}\" in a DTM configuration, running it", getFragmentIdentifier(),
                    activatedFlow[0].getIdentification().getUniqueID());

            FlowEngine.getInstance().runFlow(activatedFlow[0]);
        }
        else
        {
            getLogger().debug("Engine for {} found no flows among active DTM configurations, waiting for one to be activated", getFragmentIdentifier());
        }

        // Blocks this thread in awaitShutdown; runFragment reports 0 once that call returns.
        FlowEngine.getInstance().awaitShutdown();

        return 0;
    }

    @Override
    void shutdownFragment()
    {
        getLogger().debug("Terminating fragment " + getFragmentIdentifier());
        FlowEngine.getInstance().shutdown();
    }

    @Override
    protected void removeServiceRecords()
    {
    }
    
    /**
     * Get the singleton DTM configuration
     * 
     * @return the singleton configuration or null if none exist.
     * @throws ValidationException
     */
    protected <T extends Configuration> T getSingletonForEngine(Class<T> clazz)
            throws ValidationException
    {
        // Returns the first match in the extent's iteration order, so if several active versions
        // hold a matching config, that order decides which one wins. A config that does not
        // implement EngineAffinityConfiguration matches on every engine.
        for (Version version : ManagedObject.extent(Version.class))
        {
            if (version.groupKindId.equals(clazz.getPackage().getName()) && version.state.equals(Version.State.Active))
            {
                for (Config config : version.getConfigs())
                {
                    if (clazz.isAssignableFrom(config.getClass())
                            && (!EngineAffinityConfiguration.class.isAssignableFrom(config.getClass()) || (EngineAffinityConfiguration.class
                                    .isAssignableFrom(config.getClass())
                                    && ((EngineAffinityConfiguration) config).isAssociatedWithEngine(
                                    System.getProperty("com.kabira.platform.engine.name"), version.groupId, version.groupKindId, version.versionId))))
                    {
                        // The unchecked cast is backed by the isAssignableFrom test above.
                        return (T) config;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get all instances of active DTM configurations for given class
     * 
     * @return a Map of all DTM configuration of the given class, keyed by the configuration's name.
     */
    protected <T extends Configuration> Map<String, T> getAllForEngine(Class<T> clazz)
    {
        Map<String, T> allConfigs = new HashMap<String, T>();

        // Uses the same filter as getSingletonForEngine, but gathers every match instead of
        // stopping at the first.
        for (Version version : ManagedObject.extent(Version.class))
        {
            if (version.groupKindId.equals(clazz.getPackage().getName()) && version.state.equals(Version.State.Active))
            {
                for (Config config : version.getConfigs())
                {
                    if (clazz.isAssignableFrom(config.getClass())
                            && (!EngineAffinityConfiguration.class.isAssignableFrom(config.getClass()) || (EngineAffinityConfiguration.class
                                    .isAssignableFrom(config.getClass())
                                    && ((EngineAffinityConfiguration) config).isAssociatedWithEngine(
                                            System.getProperty("com.kabira.platform.engine.name"), version.groupId, version.groupKindId, version.versionId))))
                    {
                        // Configurations are keyed by name only, without versions
                        allConfigs.put(version.groupId, (T) config);
                    }
                }
            }
        }

        // An empty map means no active, engine-matching configuration of this class exists. Two
        // matches with the same groupId leave only the one met last.
        return allConfigs;
    }
}
