/*
 * Stand-in for the engine's StreamBaseEngine configuration notifier: the two settings the launcher
 * reads, from the Active StreamBaseEngine configuration associated with this engine. Configuration
 * change notifications are left out.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.typesafe.config.Config;

public final class StreamBaseEngineConfigurationNotifier
{
    private StreamBaseEngineConfigurationNotifier()
    {
    }

    private static Config getEngineConfiguration()
    {
        return SBDConfigGenerator.findActive(StreamBaseEngine.class.getPackage().getName(), StreamBaseEngine.class,
                System.getProperty("com.kabira.platform.engine.name"));
    }

    /**
     * Milliseconds, from the key artifactServiceWaitTime; 10000 by default.
     */
    public static int getArtifactServiceWaitTime()
    {
        Config engine = getEngineConfiguration();
        return engine.hasPath("artifactServiceWaitTime") ? engine.getInt("artifactServiceWaitTime") : 10000;
    }

    /**
     * From the key recompile; CACHE by default.
     */
    public static StreamBaseSpecific.RecompileBehavior getRecompileBehavior()
    {
        Config engine = getEngineConfiguration();
        return engine.hasPath("recompile") ? engine.getEnum(StreamBaseSpecific.RecompileBehavior.class, "recompile")
                : StreamBaseSpecific.RecompileBehavior.CACHE;
    }
}
