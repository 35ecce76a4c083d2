/*
 * Stand-in for the engine's artifact deployment service: it deploys no artifacts, so a wait
 * returns at once. Artifact deployment is left out.
 */
package com.tibco.ep.sb.ads.internal;

import com.tibco.ep.sb.ads.ArtifactException;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArtifactService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ArtifactService.class);

    private static final ArtifactService INSTANCE = new ArtifactService();

    private ArtifactService()
    {
    }

    public static ArtifactService getArtifactService()
    {
        return INSTANCE;
    }

    public void artifactWait(long timeout, TimeUnit unit) throws ArtifactException
    {
        LOGGER.debug("No artifacts pending, wait of {} {} done", timeout, unit);
    }
}
