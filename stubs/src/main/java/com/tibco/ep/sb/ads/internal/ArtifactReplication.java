/*
 * Stand-in for the engine's artifact replication: there is none to stop; it logs. Replication is
 * left out.
 */
package com.tibco.ep.sb.ads.internal;

import org.slf4j.LoggerFactory;

public final class ArtifactReplication
{
    private ArtifactReplication()
    {
    }

    public static void shutdown()
    {
        LoggerFactory.getLogger(ArtifactReplication.class).debug("Artifact replication shut down");
    }
}
