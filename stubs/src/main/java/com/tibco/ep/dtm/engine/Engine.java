/*
 * Stand-in for the engine's Engine: it keeps and logs the fragment URIs and the target. Showing
 * them in the engine's administration is left out.
 */
package com.tibco.ep.dtm.engine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Engine
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Engine.class);

    private static volatile String eventFlowFragmentURI;

    private static volatile String[] liveViewFragmentURIs;

    private static volatile String target;

    private Engine()
    {
    }

    public static void setEventFlowFragmentURI(String uri)
    {
        eventFlowFragmentURI = uri;
        LOGGER.info("EventFlow fragment URI {}", eventFlowFragmentURI);
    }

    public static void setLiveViewFragmentURIs(String sbURI, String lvURI, String lvsURI)
    {
        liveViewFragmentURIs = new String[] { sbURI, lvURI, lvsURI };
        LOGGER.info("LiveView fragment URIs {} {} {}", (Object[]) liveViewFragmentURIs);
    }

    public static void setTarget(String engineName, String targetName)
    {
        target = targetName;
        LOGGER.info("Engine {} target {}", engineName, target);
    }
}
