/*
 * Stand-in for the engine's configuration administration: a HOCON file is parsed with Typesafe
 * Config into one Version, and activated, deactivated and removed. Schema validation, audit and
 * distribution to other nodes are left out.
 */
package com.kabira.platform.switchadmin;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.Version;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Configuration
{
    public final String type;

    public final String name;

    public final String version;

    private final Version configurationVersion;

    private Configuration(Version configurationVersion)
    {
        this.configurationVersion = configurationVersion;
        this.type = configurationVersion.groupKindId;
        this.name = configurationVersion.groupId;
        this.version = configurationVersion.versionId;
    }

    /**
     * Parses a HOCON file, resolving ${name} from the substitutions.
     *
     * @param fileName the file.
     * @param substitutions name=value pairs, separated by commas or new lines.
     * @param context unused by this stand-in.
     */
    public static Configuration loadFile(String fileName, String substitutions, Object context) throws ConfigurationException
    {
        Map<String, String> values = new HashMap<>();
        for (String pair : substitutions.split("[,\\n]"))
        {
            int equals = pair.indexOf('=');
            if (equals > 0)
            {
                values.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        try
        {
            com.typesafe.config.Config file = ConfigFactory.parseFile(new File(fileName))
                    .resolveWith(ConfigFactory.parseMap(values));
            String[] header = new String[3];
            String[] keys = { "type", "name", "version" };
            for (int i = 0; i < keys.length; i++)
            {
                if (!file.hasPath(keys[i]))
                {
                    throw new ConfigurationException(MessageFormat.format("Configuration file {0} has no {1}", fileName, keys[i]));
                }
                header[i] = file.getString(keys[i]);
            }
            List<Config> configs = new ArrayList<>();
            ConfigObject objects = file.hasPath("configuration") ? file.getObject("configuration") : ConfigFactory.empty().root();
            for (Map.Entry<String, ConfigValue> entry : objects.entrySet())
            {
                Config config = newConfig(header[0] + "." + entry.getKey());
                config.hocon = ((ConfigObject) entry.getValue()).toConfig();
                configs.add(config);
            }
            return new Configuration(new Version(header[0], header[1], header[2], configs));
        }
        catch (ConfigException | ClassCastException e)
        {
            throw new ConfigurationException(MessageFormat.format("Configuration file {0} is not valid: {1}", fileName, e.getMessage()));
        }
    }

    private static Config newConfig(String className)
    {
        try
        {
            return Class.forName(className).asSubclass(Config.class).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            return new Config();
        }
    }

    public void activate() throws ConfigurationException
    {
        for (Version other : ManagedObject.extent(Version.class))
        {
            if (other != configurationVersion && other.state == Version.State.Active
                    && other.groupKindId.equals(type) && other.groupId.equals(name))
            {
                throw new ConfigurationException(MessageFormat.format("Configuration {0} {1} version {2} is already active",
                        type, name, other.versionId));
            }
        }
        configurationVersion.state = Version.State.Active;
    }

    public void deactivate() throws ConfigurationException
    {
        configurationVersion.state = Version.State.Inactive;
    }

    public void remove() throws ConfigurationException
    {
        ManagedObject.delete(configurationVersion);
    }
}
