/*
 * Stand-in for the engine's generator of the StreamBase server's files: from the Active
 * StreamBaseEngine configuration associated with the engine it writes sb.conf and sb.deploy as
 * java.util.Properties XML. The server's full configuration schema is left out.
 */
package com.tibco.ep.streambase.configuration.sbengine;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * generate reads the engine's Active configuration through findActive, writes the validated listen
 * port plus systemProperties to sb.conf, writes the options' container, module, suspend flag and
 * archive map to sb.deploy, and returns both paths with the port and properties; when no
 * configuration matches, the empty object gives port 0 and no properties.
 */
public class SBDConfigGenerator
{
    public static class ConfigOptions
    {
        private String engineName;

        private Path engineInstanceFolder;

        private String deployModuleName = "";

        private String deployContainerName = "default";

        private boolean suspendContainers;

        private Map<String, String> streamBaseArchiveCache = new HashMap<>();

        public ConfigOptions setEngineName(String engineName)
        {
            this.engineName = engineName;
            return this;
        }

        public ConfigOptions setEngineInstanceFolder(Path engineInstanceFolder)
        {
            this.engineInstanceFolder = engineInstanceFolder;
            return this;
        }

        public ConfigOptions setDeployModuleName(String deployModuleName)
        {
            this.deployModuleName = deployModuleName;
            return this;
        }

        public ConfigOptions setDeployContainerName(String deployContainerName)
        {
            this.deployContainerName = deployContainerName;
            return this;
        }

        public String getDeployContainerName()
        {
            return deployContainerName;
        }

        public ConfigOptions setSuspendContainers(boolean suspendContainers)
        {
            this.suspendContainers = suspendContainers;
            return this;
        }

        /**
         * @param streamBaseArchiveCache container name to archive path, relative to the engine
         *        instance folder.
         */
        public ConfigOptions setStreamBaseArchiveCache(Map<String, String> streamBaseArchiveCache)
        {
            this.streamBaseArchiveCache = streamBaseArchiveCache;
            return this;
        }
    }

    public static class GenerateResult
    {
        private final Path sbDeployFile;

        private final Path sbConfFile;

        private final int sbListenPort;

        private final Map<String, String> engineSystemProperties;

        GenerateResult(Path sbDeployFile, Path sbConfFile, int sbListenPort, Map<String, String> engineSystemProperties)
        {
            this.sbDeployFile = sbDeployFile;
            this.sbConfFile = sbConfFile;
            this.sbListenPort = sbListenPort;
            this.engineSystemProperties = engineSystemProperties;
        }

        public Path getSBDeployFile()
        {
            return sbDeployFile;
        }

        public Path getSBConfFile()
        {
            return sbConfFile;
        }

        public int getSBListenPort()
        {
            return sbListenPort;
        }

        public Map<String, String> getEngineSystemProperties()
        {
            return engineSystemProperties;
        }
    }

    private final ConfigOptions options;

    public SBDConfigGenerator(ConfigOptions options)
    {
        this.options = options;
    }

    /**
     * The HOCON object of the first Active configuration of a kind and class associated with an
     * engine, or an empty one.
     */
    public static Config findActive(String kind, Class<?> type, String engineName)
    {
        for (Version version : ManagedObject.extent(Version.class))
        {
            if (version.state != Version.State.Active || !version.groupKindId.equals(kind))
            {
                continue;
            }
            for (com.kabira.platform.switchconfig.Config config : version.getConfigs())
            {
                // A configuration without engine affinity matches every engine name.
                if (type.isInstance(config) && (!(config instanceof EngineAffinityConfiguration)
                        || ((EngineAffinityConfiguration) config).isAssociatedWithEngine(engineName, version.groupId, kind, version.versionId)))
                {
                    return config.hocon;
                }
            }
        }
        return ConfigFactory.empty();
    }

    public GenerateResult generate() throws ValidationException, IOException
    {
        return generate(StreamBaseEngine.class.getPackage().getName(), StreamBaseEngine.class);
    }

    /**
     * Generates from the Active configuration of a kind and class associated with the options'
     * engine.
     */
    protected GenerateResult generate(String kind, Class<?> type) throws ValidationException, IOException
    {
        Config engine = findActive(kind, type, options.engineName);
        int listenPort = engine.hasPath("listenPort") ? engine.getInt("listenPort") : 0;
        if (listenPort < 0 || listenPort > 65535)
        {
            throw new ValidationException("listenPort " + listenPort + " is not in 0..65535");
        }
        Map<String, String> systemProperties = new HashMap<>();
        if (engine.hasPath("systemProperties"))
        {
            engine.getObject("systemProperties").unwrapped().forEach((k, v) -> systemProperties.put(k, String.valueOf(v)));
        }

        Properties sbConf = new Properties();
        sbConf.setProperty("listenPort", Integer.toString(listenPort));
        // These are added after listenPort, so a system property of that name overrides it in
        // sb.conf while the result still reports the validated port.
        sbConf.putAll(systemProperties);
        Properties sbDeploy = new Properties();
        sbDeploy.setProperty("container", options.deployContainerName);
        sbDeploy.setProperty("module", options.deployModuleName);
        sbDeploy.setProperty("suspend", Boolean.toString(options.suspendContainers));
        options.streamBaseArchiveCache.forEach((container, archive) -> sbDeploy.setProperty("sbar." + container, archive));

        Files.createDirectories(options.engineInstanceFolder);
        Path sbConfFile = store(sbConf, options.engineInstanceFolder.resolve("sb.conf"));
        Path sbDeployFile = store(sbDeploy, options.engineInstanceFolder.resolve("sb.deploy"));
        return new GenerateResult(sbDeployFile, sbConfFile, listenPort, systemProperties);
    }

    private static Path store(Properties properties, Path file) throws IOException
    {
        try (OutputStream out = Files.newOutputStream(file))
        {
            properties.storeToXML(out, null);
        }
        return file;
    }
}
