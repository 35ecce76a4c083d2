/*
 * Stand-in for the engine's configuration object: it holds its HOCON object. The engine's typed
 * configuration schema is left out.
 */
package com.kabira.platform.switchconfig;

import com.typesafe.config.ConfigFactory;

public class Config
{
    /**
     * The HOCON object of this configuration, set when it is loaded.
     */
    public com.typesafe.config.Config hocon = ConfigFactory.empty();
}
