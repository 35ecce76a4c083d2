package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.Transaction;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.containers.Container;
import com.streambase.sb.containers.ContainerNotStartedException;
import com.streambase.sb.runtime.dtm.notifiers.NotifierManager;
import com.streambase.sb.sbd.StreamBaseNode;
import com.streambase.sb.util.Util;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.engine.Engine;
import com.tibco.ep.sb.ads.internal.ArtifactService;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngineConfigurationNotifier;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * An Event Flow Fragment, which is a main.
 * This class is responsible for setting up dtm notifiers, events, etc.
 */
class EventFlowFragment extends StreamBaseServerFragment
{
    /**
     * Service discovery identifier for event flow service.
     */
    private String serviceName;
    
    /**
     * Construct an EventFlowFragment. This will not start this thread.
     * 
     * @param target SBAR path.
     * @param configuration SBCONF path
     * @param port requested listen port.
     * @param suspend suspend containers.
     * @param streamBaseArchiveCacheDirectory StreamBase archive cache directory.
     */
    EventFlowFragment(   File  target
                       , File  configuration
                       , int   port
                       , boolean suspend
                       , Optional<Path> streamBaseArchiveCacheDirectory
                      )
    {
        // The fragment type name "EventFlow" becomes the thread name prefix.
        super( suspend
               , configuration
               , port
               , "EventFlow"
               );
        
        // Stored as an absolute path so later use does not depend on the working directory.
        setTargetPath(target.getAbsolutePath());
        setStreamBaseArchiveCacheDirectory(streamBaseArchiveCacheDirectory);
    }
    
    /**
	 * Shuts down the StreamBase containers and server.
	 * Then Terminates the Fragment Metrics Task.
	 */
	@Override
	void shutdownFragment()
	{
		// Notifiers are removed before the server is stopped so no notifications arrive while
		// shutting down.
		getLogger().debug("Terminating fragment "+ getFragmentIdentifier());

		//no more notifications waiting for shutdown.
		NotifierManager.removeNotifiers();

		// The server is null when the fragment never got as far as creating it.
		if (getSBServer() != null)
        {
    		try
    		{
                // Containers are shut down before the server. A failure is only logged, so the
                // metrics task below is still stopped.
                getSBServer().getContainerManager().shutdown(true);
    			getSBServer().shutdownServer(StreamBaseNode.SHUTDOWN_EVERYTHING, 0);
    		}
    		catch (StreamBaseException e)
    		{
                getLogger().debug(e.getLocalizedMessage());
    		}
        }

		//Stop the Fragment Metrics gathering
		FragmentMetricsTask.getInstance().stop();
	}
	
	/**
	 * 
	 * @return EventFlowFragment's state
	 */
	@Override
	public String toString()
	{
		return "EventFlowFragment "
				+ "[m_server=" + getSBServer() 
				+ ", m_fragmentIdentifier=" + getFragmentIdentifier()
				+ "]"
				+ " ->" + super.toString(); 
	}

	@Override
	protected void onServerInstantiate() throws StreamBaseException
	{
	    // Runs before the transaction, so the engine target is fixed before notifiers are
	    // installed.
	    setEngineTarget();

	    new Transaction("EventFlowFragment.onServerInstantiate")
        {
            @Override
            protected void run() throws Rollback
            {
                // as this fragment is inside a real engine, we have to treat it as a nested fragment.
                NotifierManager.installNotifiers(getSBServer());
                
                // Publish this fragment's URI to the engine.
                String uri = ( getSBServer().getNode().getEnv().getURI().isSSL() ? SBS_SCHEME : SB_SCHEME)
                        + "://"
                        + Util.getHostName()
                        + ":"
                        + getSBServer().getListenPort();
                Engine.setEventFlowFragmentURI(uri);
                
                // add a service discovery record for this eventflow  
                publishServiceRecord(uri);
                
                EventFlowFragment.this.instantiateFragmentBuiltinMetric(getSBServer(), "eventflow");
            }

            /**
             * Publish a service record for this eventflow to DTM service discovery.
             * 
             * @param uri client URI of this eventflow.
             */
            private void publishServiceRecord(String uri)
            {
                // Name has the form eventflow.<engine name>.<node name>. It is assigned before
                // publishing, so removal is attempted even if publishing failed.
                serviceName = "eventflow."
                        + System.getProperty("com.kabira.platform.engine.name")
                        + "."
                        + System.getProperty("com.kabira.platform.node.name");
                try
                {
                    new Publish().add(serviceName, "eventflow", Optional.of(uri), Optional.empty());
                }
                catch (DiscoveryException e)
                {
                    // A discovery failure only warns; instantiation still continues.
                    EventFlowFragment.this.getLogger().warn("Failed to add EventFlow service discovery record for " + 
                            serviceName +
                            ": " +
                            e.getMessage());
                }
            }
        }.execute();

        // Wait for all artifacts to be instantiated
        ArtifactService artifactService = ArtifactService.getArtifactService();
        // Runs after the transaction has been executed, blocking up to the configured number of
        // milliseconds.
        int waitTimeMilliseconds = StreamBaseEngineConfigurationNotifier.getArtifactServiceWaitTime();
        artifactService.artifactWait(waitTimeMilliseconds,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Remove any service records that were published when this fragment was started.
     */
    @Override
    protected void removeServiceRecords()
    {
        // Null when publishing was never reached, so there is nothing to remove.
        if (serviceName != null)
        {
            try
            {
                new Publish().remove(serviceName);
            }
            catch (DiscoveryException e)
            {
                // removal of service records is best effort only.
            }
        }
    }

    @Override
    protected void onRunFragment()
	{
		getLogger().debug("Starting fragment " + getFragmentIdentifier());	
	}

	/**
	 * Set the EventFlow Fragment Target for taking over memory managed ownership.
	 * 
	 * The Target is set manually, since there is no actual engine component target,
	 *  as the EventFlowFragment is running inside another engine fragment.
	 * 
	 * @throws ContainerNotStartedException if the containers are not started.
	 */
	private void setEngineTarget() throws ContainerNotStartedException
	{
	    // System and child containers are skipped. The first remaining container sets the target
	    // and ends the loop; if there is none, no target is set.
	    for (Container c : getSBServer().getContainerManager().containers())
	    {
	    	if (c.isSystemContainer())
	    	{
	    		continue;
	    	}
	    	if (c.isChildContainer())
	    	{
	    		// Ignore child containers - they do not have the
	    		// module name available until runtime.
	    		continue;
	    	}
	         
	    	// An empty module name falls back to the component target name system property.
	    	if (c.getModule().getFullyQualifiedTypeName().isEmpty())
	    	{
	    		//no module name, use the component target name property.
	    		Engine.setTarget(System.getProperty("com.kabira.platform.engine.name")
	    				, System.getProperty("com.kabira.platform.component.target.name"));

	    	}
	    	else
	    	{
	    		//use the module name as the target name.
	    		Engine.setTarget(System.getProperty("com.kabira.platform.engine.name")
	    				, c.getModule().getFullyQualifiedTypeName() );
	    	}
	    	//only the first application container is used as the target.
	    	break;
	    }
	}
}
