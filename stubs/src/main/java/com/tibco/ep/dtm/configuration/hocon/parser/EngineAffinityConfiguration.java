/*
 * Stand-in for the engine's engine-affinity configuration: associated with an engine when its
 * list associatedWithEngines is absent or names that engine. Engine name patterns are left out.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

public class EngineAffinityConfiguration extends Configuration
{
    static final String ASSOCIATED_WITH_ENGINES = "associatedWithEngines";

    public boolean isAssociatedWithEngine(String engineName, String name, String type, String version)
    {
        return !hocon.hasPath(ASSOCIATED_WITH_ENGINES) || hocon.getStringList(ASSOCIATED_WITH_ENGINES).contains(engineName);
    }

    public boolean isAssociatedWithCurrentEngine(String name, String type, String version)
    {
        return isAssociatedWithEngine(System.getProperty("com.kabira.platform.engine.name"), name, type, version);
    }
}
