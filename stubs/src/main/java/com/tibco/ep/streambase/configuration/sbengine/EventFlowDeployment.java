/*
 * Stand-in for the engine's EventFlowDeployment configuration; its settings are left out.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;

public class EventFlowDeployment extends EngineAffinityConfiguration
{
}
