/*
 * Stand-in for the engine's StreamBaseEngine configuration. Its keys (listenPort,
 * systemProperties, artifactServiceWaitTime, recompile) are read from the HOCON object by the
 * generator and the configuration notifier stand-ins; the rest of its schema is left out.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;

public class StreamBaseEngine extends EngineAffinityConfiguration
{
}
