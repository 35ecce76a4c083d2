/*
 * Stand-in for the engine's startup-only configuration processing switch: it keeps and logs the
 * flag. The engine's refusal of startup-only configurations is left out.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StartupOnlyProcessedConfiguration
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StartupOnlyProcessedConfiguration.class);

    private static volatile boolean allowed = true;

    private StartupOnlyProcessedConfiguration()
    {
    }

    public static void allowCurrentEngineStartupConfigurationProcessing(boolean allow)
    {
        allowed = allow;
        LOGGER.debug("Startup-only configuration processing allowed: {}", allowed);
    }
}
