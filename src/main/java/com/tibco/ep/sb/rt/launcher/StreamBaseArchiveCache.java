package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.Version;
import com.streambase.sb.StreamBaseException;
import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;
import com.tibco.ep.dtm.configuration.javaengine.JavaEngine;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * The StreamBase Archive (SBAR) cache holds SBARs in the engine data area:
 * 
 * - When enabled the cache stores SBARs along with metadata (the active engine configurations) used to ensure that the cached SBARs
 * match the configurations that were active when the cache was enabled
 * - When enabled the cache is cleared when the active engine configurations change
 * - When disabled the cache is cleared and unavailable
 * 
 */
class StreamBaseArchiveCache
{
    /**
     * Only names ending in this extension are treated as SBARs, both when toMap builds container
     * names and when clean decides what to delete.
     */
    static final String SBAR_EXTENSION = ".sbar";

    static final String SBARS_DIRECTORY = "sbar-cache";

    static final String CONFIGURATIONS_FILE = "configurations.txt";

    private final static Logger LOGGER = LoggerFactory.getLogger(StreamBaseArchiveCache.class);

    private final Path cacheDirectory;

    private final Path configurationsFile;

    private final IConfigFinder configFinder;

    private boolean enabled;

    /**
     * Lookup of deployed configurations sits behind this interface so the second constructor can
     * be given a different finder.
     */
    interface IConfigFinder
    {

        /**
         * Returns a list of active deployed engine configuration instances
         */
        List<ConfigVersion> getEngineConfigurations();
    }

    /**
     * Represents a deployed configuration instance identified by type, name and version
     */
    static class ConfigVersion
    {
        private final static String SEPARATOR = ",";

        final String type;

        final String name;

        final String version;

        ConfigVersion(String type, String name, String version)
        {
            this.type = type;
            this.name = name;
            this.version = version;
        }

        /**
         * Each string becomes one line of the configurations file; for type "a.b", name "n" and
         * version "1" it is "a.b,n,1". Changing this format makes every existing cache mismatch,
         * so it is cleared on the next enable.
         */
        @Override
        public String toString()
        {
            return type + SEPARATOR + name + SEPARATOR + version;
        }
    }

    /**
     * Class that encapsulates finding engine configurations
     */
    private static class ConfigFinder implements IConfigFinder
    {
        /**
         * Configuration kinds are identified by package name, the same form held in
         * Version.groupKindId.
         */
        private final static String SBENGINE_TYPE = StreamBaseEngine.class.getPackage().getName();

        private final static String JAVAENGINE_TYPE = JavaEngine.class.getPackage().getName();

        @Override
        public List<ConfigVersion> getEngineConfigurations()
        {
            List<ConfigVersion> engineConfigurations = new ArrayList<ConfigVersion>();
            // Only versions that are active, of the StreamBaseEngine or JavaEngine kind, and
            // associated with this engine are included.
            for (Version version : ManagedObject.extent(Version.class))
            {
                if (version.state.equals(Version.State.Active)
                        && (version.groupKindId.equals(SBENGINE_TYPE) || version.groupKindId.equals(JAVAENGINE_TYPE))
                        && isAssociatedWithEngine(version))
                {
                    engineConfigurations.add(new ConfigVersion(version.groupKindId, version.groupId, version.versionId));
                }
            }
            return engineConfigurations;
        }

        /**
         * True as soon as any engine-affinity config in the version names the current engine. A
         * version with no EngineAffinityConfiguration is never associated.
         */
        private boolean isAssociatedWithEngine(Version version)
        {
            for (Config config : version.getConfigs())
            {
                if (config instanceof EngineAffinityConfiguration)
                {
                    String type = version.groupKindId;
                    String name = version.groupId;
                    String versionId = version.versionId;
                    if (((EngineAffinityConfiguration) config).isAssociatedWithCurrentEngine(name, type, versionId))
                    {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    StreamBaseArchiveCache(Path engineDataArea)
    {
        this(engineDataArea, new ConfigFinder());
    }

    StreamBaseArchiveCache(Path engineDataArea, IConfigFinder configFinder)
    {
        // The metadata file lives inside the cache directory, so both sit under
        // engineDataArea/sbar-cache.
        this.cacheDirectory = new File(engineDataArea.toFile(), SBARS_DIRECTORY).toPath();
        this.configurationsFile = new File(cacheDirectory.toFile(), CONFIGURATIONS_FILE).toPath();
        this.enabled = false;
        this.configFinder = configFinder;
    }

    Path getCacheDirectory()
    {
        return cacheDirectory;
    }

    /**
     * Answers the question: is the cache able to be used by the engine at startup? If enabled the cache is consistent with the
     * configuration that was active when it was enabled.
     */
    boolean isEnabled()
    {
        return enabled;
    }

    /**
     * enabled is cleared even if clean throws. The boolean result of clean is ignored here, so
     * failed deletions only show up in the log.
     */
    void disable()
    {
        try
        {
            clean();
        }
        finally
        {
            enabled = false;
        }
    }

    /**
     * First checks if the cache exists with a set of configuration data and remains consistent with the current active configuration. If the checks
     * fail the cache is removed (i.e. cleared but not deleted) and recreated.
     */
    void enable() throws StreamBaseException
    {
        // Log the cache location
        LOGGER.info(MessageFormat.format(LauncherMessageBundle.SBAR_CACHE_ENABLE, cacheDirectory.toString()));

        // Stay disabled until the cache is known to be consistent with the active configuration
        enabled = false;

        // The active engine configuration list is sorted so that ordering differences are not treated as changes
        TreeSet<String> currentEngineConfigurations = getActiveEngineConfigurationsSorted();

        // The directory must exist first, because clean lists it and the metadata file is written
        // into it.
        createCacheDirectoryIfNecessary();
        if (engineConfigurationsMatchCache(currentEngineConfigurations) == false)
        {
            // A failed clean aborts enable with enabled still false, so SBARs that may be stale
            // are never handed out.
            if (clean() == false)
            {
                throw new StreamBaseException(LauncherMessageBundle.SBAR_CACHE_CLEAN_FAILURE);
            }
            // Metadata is written only after the SBARs are gone. If the write throws, enabled
            // stays false and the next enable finds no file and cleans again.
            writeConfigurationsFile(currentEngineConfigurations);
        }
        // Also reached when the metadata matched; in that case the existing SBARs are kept.
        enabled = true;
    }

    /**
     * Searches the cache directory for SBARs and answers them as a map of container names to their paths.
     */
    Map<String, String> toMap()
    {
        // While disabled, the map stays empty.
        Map<String, String> availableSBARs = new HashMap<String, String>();
        if (enabled)
        {
            try (Stream<Path> stream = Files.list(cacheDirectory))
            {
                for (Path sbarPath : stream.collect(Collectors.toList()))
                {
                    String filename = sbarPath.getFileName().toString();
                    int extensionIndex = filename.lastIndexOf(SBAR_EXTENSION);
                    // For "orders.sbar" the index is 6, giving container "orders" mapped to
                    // "sbar-cache/orders.sbar". An index of 0, a file named only ".sbar", is
                    // skipped because it would give an empty container name.
                    if (extensionIndex > 0 && filename.endsWith(SBAR_EXTENSION))
                    {
                        String containerName = filename.substring(0, extensionIndex);
                        // The path is relative to the engine data area and always uses "/",
                        // whatever the platform separator.
                        String resourcePath = SBARS_DIRECTORY + "/" + filename;
                        availableSBARs.put(containerName, resourcePath);
                    }
                }
            }
            catch (IOException e)
            {
                // A listing failure is logged rather than thrown, so callers get whatever was
                // collected, possibly an empty map.
                LOGGER.info(MessageFormat.format(LauncherMessageBundle.SBAR_CACHE_DIRECTORY_READ_FAILURE, e.getMessage()));
            }
        }
        return availableSBARs;
    }

    private void createCacheDirectoryIfNecessary() throws StreamBaseException
    {
        // Do nothing if the target directory already exists
        if (Files.isDirectory(cacheDirectory))
        {
            return;
        }
        // Create the target directory if it doesn't already exist
        if (cacheDirectory.toFile().mkdirs() == false)
        {
            throw new StreamBaseException(
                    MessageFormat.format(LauncherMessageBundle.SBAR_CACHE_CREATE_DIRECTORY_FAILURE, cacheDirectory.toString()));
        }
    }

    /**
     * Returns false if any deletion or the listing failed, but keeps going so as much as possible
     * is removed. Only the metadata file and .sbar files are deleted; the directory and any other
     * files stay.
     */
    private boolean clean()
    {
        boolean ok = true;
        try
        {
            // Attempt to remove the configurations metadata if present
            Files.deleteIfExists(configurationsFile);
        }
        catch (IOException e)
        {
            ok = false;
            LOGGER.info(MessageFormat.format(LauncherMessageBundle.SBAR_CACHE_REMOVE_FILE_FAILURE, configurationsFile.toString(), e.getMessage()));
        }
        try (Stream<Path> stream = Files.list(cacheDirectory))
        {
            // Attempt to remove each SBAR present in the cache directory
            for (Path cacheFile : stream.collect(Collectors.toList()))
            {
                if (cacheFile.toString().endsWith(SBAR_EXTENSION))
                {
                    try
                    {
                        Files.delete(cacheFile);
                    }
                    catch (IOException e)
                    {
                        ok = false;
                        LOGGER.info(MessageFormat.format(LauncherMessageBundle.SBAR_CACHE_REMOVE_FILE_FAILURE, cacheFile, e.getMessage()));
                    }
                }

            }
        }
        catch (IOException e)
        {
            ok = false;
            LOGGER.info(MessageFormat.format(LauncherMessageBundle.SBAR_CACHE_DIRECTORY_READ_FAILURE, e.getMessage()));
        }
        return ok;
    }

    private TreeSet<String> getActiveEngineConfigurationsSorted()
    {
        // A TreeSet sorts and removes duplicates, so identical type/name/version entries count
        // once and finder order does not matter.
        TreeSet<String> sortedList = new TreeSet<String>();
        List<ConfigVersion> activeConfigurations = configFinder.getEngineConfigurations();
        for (ConfigVersion config : activeConfigurations)
        {
            sortedList.add(config.toString());
        }
        return sortedList;
    }

    private void writeConfigurationsFile(TreeSet<String> configurationList) throws StreamBaseException
    {
        try
        {
            // TRUNCATE_EXISTING keeps a shorter list from leaving old trailing lines. One line is
            // written per entry in sorted order, which the positional comparison in
            // engineConfigurationsMatchCache relies on. An empty set writes an empty file, which
            // later matches an empty set.
            Files.write(configurationsFile, configurationList, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        }
        catch (IOException e)
        {
            throw new StreamBaseException(MessageFormat.format(LauncherMessageBundle.SBAR_CACHE_METADATA_WRITE_FAILURE, configurationsFile, e.getMessage()), e);
        }
    }

    /**
     * A match needs the same number of lines with identical text in the same order. A missing or
     * unreadable file counts as a mismatch.
     */
    private boolean engineConfigurationsMatchCache(TreeSet<String> currentConfigurationList)
    {
        String[] currentConfigurations = currentConfigurationList.toArray(new String[] {});

        if (configurationsFile.toFile().exists() == false)
        {
            // This is expected if the cache is new
            return false;
        }

        List<String> cacheConfigurationList;
        try
        {
            cacheConfigurationList = Files.readAllLines(configurationsFile);
        }
        catch (IOException e)
        {
            LOGGER.info(MessageFormat.format(LauncherMessageBundle.SBAR_CACHE_METADATA_READ_FAILURE, configurationsFile.toString(), e.getMessage()));
            return false;
        }

        if (currentConfigurations.length != cacheConfigurationList.size())
        {
            LOGGER.info(LauncherMessageBundle.SBAR_CACHE_CONFIGS_CHANGED_MESSAGE);
            if (LOGGER.isDebugEnabled())
            {
                logConfigurationMismatch(currentConfigurations, cacheConfigurationList.toArray(new String[] {}));
            }
            return false;
        }
        // The sizes are already known to be equal here, so index i is in range for both lists.
        for (int i = 0; i < currentConfigurationList.size(); i++)
        {
            if (currentConfigurations[i].equals(cacheConfigurationList.get(i)) == false)
            {
                LOGGER.info(LauncherMessageBundle.SBAR_CACHE_CONFIGS_CHANGED_MESSAGE);
                if (LOGGER.isDebugEnabled())
                {
                    logConfigurationMismatch(currentConfigurations, cacheConfigurationList.toArray(new String[] {}));
                }
                return false;
            }
        }
        return true;
    }

    private void logConfigurationMismatch(String[] currentConfigurations, String[] cacheConfigurations)
    {
        String currentConfigString = String.join(";", currentConfigurations);
        String cacheConfigString = String.join(";", cacheConfigurations);
        LOGGER.debug("Current engine configurations [{}] do not match the configurations that were active when the cache was previously enabled [{}]",
                currentConfigString, cacheConfigString);
    }

}
