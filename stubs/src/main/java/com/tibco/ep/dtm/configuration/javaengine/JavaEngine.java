/*
 * Stand-in for the engine's JavaEngine configuration; its settings are left out.
 */
package com.tibco.ep.dtm.configuration.javaengine;

import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;

public class JavaEngine extends EngineAffinityConfiguration
{
}
