/*
 * Stand-in for the engine's typed HOCON configuration base; the schema is left out.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;

public class Configuration extends Config
{
}
