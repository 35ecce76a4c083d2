/*
 * Stand-in for the engine's logging helpers; the engine's error reporting is left out.
 */
package com.tibco.ep.dtm.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggingHelpers
{
    private LoggingHelpers()
    {
    }

    public static void error(Logger logger, Throwable t)
    {
        logger.error(t.toString());
    }

    public static void warn(Logger logger, Throwable t)
    {
        logger.warn(t.toString());
    }

    public static void internalError(Throwable t)
    {
        LoggerFactory.getLogger(LoggingHelpers.class).error("Internal error: " + t.getMessage(), t);
    }
}
