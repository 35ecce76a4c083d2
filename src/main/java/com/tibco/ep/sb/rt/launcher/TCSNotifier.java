package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.component.ComponentException;

/**
 * The TCSNotifier is responsible for deploying and terminating the TCSFragment.
 */
public class TCSNotifier
        extends FragmentNotifier
{
    /**
     * A devops launch skips deployment here.
     */
    @Override
    protected void postConfigurationInitialize() throws ComponentException
    {
        // If this is a TCS devops launch, do not run fragment deployment.
        if (!isTCSDevopsLaunch())
        {
            postApplicationConfigurationInitialize();
        }
    }

    @Override
    protected void postApplicationConfigurationInitialize() throws ComponentException
    {
        // This guard makes repeated calls do nothing after the first.
        if (isInitialized())
        {
            // Initialization code has already been run
            return;
        }

        // StreamBase initialization, debug checks and the temp directory run even for unsupported
        // targets, because the target check comes later.
        initializeStreamBase(getOutputDirectory());

        checkForDebug();

        configureTempDirectory(getOutputDirectory());

        // Only deploy the fragment when the target is a TCS fragment.
        if (!isSupportedTarget())
        {
            return;
        }

        deployFragment(getApplicationParameters());
    }
    
    @Override
    protected void preConfigurationTerminate()
    {
        // On the non-devops path, removeServiceRecords runs here and again in
        // preApplicationConfigurationTerminate.
        removeServiceRecords();

        // If this is a TCS devops launch, do not run fragment termination.
        if (!isTCSDevopsLaunch())
        {
            preApplicationConfigurationTerminate();
        }
    }

    @Override
    protected void preApplicationConfigurationTerminate()
    {
        removeServiceRecords();
        if (!isSupportedTarget() || isTerminated())
        {
            return;
        }

        terminateFragment();
    }

    @Override
    boolean isSupportedTarget()
    {
        String fragmentType = System.getProperty("com.tibco.ep.dtm.fragment.type");
        // Only the exact value "ep-tcs-fragment" selects this notifier.
        return fragmentType != null && fragmentType.equals("ep-tcs-fragment");
    }

    @Override
    void deployFragment(String[] applicationParameters) throws ComponentException
    {
        getLogger().debug("Deploying TCS fragment");

        configureCompilerCache();

        // Find parameters we need

        Parameters parameters = new Parameters(applicationParameters);

        // Process the HOCON configuration
        processHoconConfiguration(parameters);

        // Start fragment
        startFragment(new TCSFragment(parameters.getPort(), getOutputDirectory().toPath()));
    }
    
    /**
     * Boolean.parseBoolean returns false for a missing property, so a supported target without
     * that property counts as a devops launch.
     */
    private boolean isTCSDevopsLaunch()
    {
        // True if isSupportedTarget and if com.tibco.ep.dtm.deploy.tool.used is not true.
        
        return isSupportedTarget() && !Boolean.parseBoolean(System.getProperty("com.tibco.ep.dtm.deploy.tool.used"));
    }
}
