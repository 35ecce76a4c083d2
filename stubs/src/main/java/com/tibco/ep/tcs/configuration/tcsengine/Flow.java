/*
 * Stand-in for the engine's TCS Flow configuration; FlowConfig reads its key name from the HOCON
 * object, and the rest of its schema is left out.
 */
package com.tibco.ep.tcs.configuration.tcsengine;

import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;

public class Flow extends EngineAffinityConfiguration
{
}
