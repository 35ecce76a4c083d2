/*
 * Tests StreamBaseArchiveCache on a temporary area. Enabling writes the active configuration
 * versions, sorted, to sbar-cache/configurations.txt. Cached .sbar files are kept while that list
 * is unchanged and deleted when it differs, and disabling removes both the archives and the list.
 * A final test runs the engine twice in child JVMs on the same area: the first launch stores the
 * default container's archive and the second loads it.
 */
package com.tibco.ep.sb.rt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.streambase.sb.StreamBaseException;
import com.tibco.ep.sb.rt.launcher.StreamBaseArchiveCache.ConfigVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamBaseArchiveCacheTest
{
    @TempDir
    Path area;

    /**
     * Mutable so a test can change the active configurations between enables; each cache reads
     * them through the supplier.
     */
    private final List<ConfigVersion> active = new ArrayList<>(List.of(new ConfigVersion("t", "b", "1"), new ConfigVersion("t", "a", "1")));

    /**
     * A new cache on the same area for each call, as each engine launch would create.
     */
    private StreamBaseArchiveCache enabledCache() throws StreamBaseException
    {
        StreamBaseArchiveCache cache = new StreamBaseArchiveCache(area, () -> active);
        cache.enable();
        assertTrue(cache.isEnabled());
        return cache;
    }

    /**
     * Writes a file straight into the cache directory, as if an archive had been stored.
     */
    private Path cached(String name) throws Exception
    {
        return Files.writeString(area.resolve("sbar-cache").resolve(name), "module");
    }

    @Test
    void archivesStayWhileTheConfigurationsMatch() throws Exception
    {
        enabledCache();
        // Stored as type,name,version and sorted by name, so a comes before b whatever the
        // supplier's order.
        assertEquals(List.of("t,a,1", "t,b,1"), Files.readAllLines(area.resolve("sbar-cache/configurations.txt")));
        cached("c1.sbar");
        // A file named only .sbar and a non-archive file are not listed; toMap maps c1 to its path
        // relative to the area.
        cached(".sbar");
        cached("notes.txt");

        // A reversed order is not a change, since the stored list is sorted.
        Collections.reverse(active);
        assertEquals(Map.of("c1", "sbar-cache/c1.sbar"), enabledCache().toMap());
    }

    @Test
    void changedConfigurationsClearTheArchives() throws Exception
    {
        enabledCache();
        Path archive = cached("c1.sbar");
        Path other = cached("notes.txt");
        // An added configuration clears the .sbar files but leaves other files in place.
        active.add(new ConfigVersion("t", "c", "1"));
        assertEquals(Map.of(), enabledCache().toMap());
        assertFalse(Files.exists(archive));
        assertTrue(Files.exists(other));

        cached("c1.sbar");
        // A changed version alone also counts as a change, and the new list is stored.
        active.set(0, new ConfigVersion("t", "b", "2"));
        assertEquals(Map.of(), enabledCache().toMap());
        assertEquals(List.of("t,a,1", "t,b,2", "t,c,1"), Files.readAllLines(area.resolve("sbar-cache/configurations.txt")));
    }

    @Test
    void disabledCacheIsCleanAndHandsOutNothing() throws Exception
    {
        StreamBaseArchiveCache cache = enabledCache();
        Path archive = cached("c1.sbar");
        cache.disable();
        assertFalse(cache.isEnabled());
        assertFalse(Files.exists(archive));
        assertFalse(Files.exists(area.resolve("sbar-cache/configurations.txt")));
        assertEquals(Map.of(), cache.toMap());
    }

    @Test
    void cacheDirectoryThatCannotBeCreatedFailsEnable() throws Exception
    {
        // A regular file where the cache directory should be makes enable throw and leaves the
        // cache disabled.
        Files.writeString(area.resolve("sbar-cache"), "");
        StreamBaseArchiveCache cache = new StreamBaseArchiveCache(area, () -> active);
        assertThrows(StreamBaseException.class, cache::enable);
        assertFalse(cache.isEnabled());
    }

    @Test
    void secondLaunchLoadsTheStoredArchive() throws Exception
    {
        // Both launches use the same area, so the first stores the archive and the second finds
        // it.
        for (String expected : new String[] { "stored in archive cache", "loaded from cached archive" })
        {
            try (ExampleEngineProcess engine = new ExampleEngineProcess(List.of("-Dcom.tibco.ep.dtm.fragment.type=ep-eventflow-fragment"),
                    area.toString()))
            {
                engine.await("Container default " + expected + " .*sbar-cache/default\\.sbar");
                engine.await("EventFlow fragment URI");
                assertEquals(0, engine.stop());
            }
        }
        // The deploy file records the archive under sbar.default, with a path relative to the
        // area.
        assertTrue(Files.readString(area.resolve("sb.deploy")).contains("<entry key=\"sbar.default\">sbar-cache/default.sbar</entry>"));
    }
}
