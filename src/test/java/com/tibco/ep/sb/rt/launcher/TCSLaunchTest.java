/*
 * Tests the TCS fragment in two ways: as a separate example-engine process whose output is matched
 * with regular expressions through await, and in-process, where flow configurations are loaded and
 * activated directly and a TCSFragment is asked which of them belong to this engine. The
 * configuration helper writes every .conf file into the per-test temporary directory. The third
 * test changes the system property com.kabira.platform.engine.name and restores it in finally.
 */
package com.tibco.ep.sb.rt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.switchadmin.Configuration;
import com.tibco.ep.tcs.configuration.tcsengine.Flow;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TCSLaunchTest
{
    /**
     * Passed to every ExampleEngineProcess as a -D definition that sets the fragment type to
     * ep-tcs-fragment.
     */
    private static final List<String> TCS = List.of("-Dcom.tibco.ep.dtm.fragment.type=ep-tcs-fragment");

    @TempDir
    Path directory;

    /**
     * Writes <name>.conf with the type, the name, version "1" and the given objects, so reusing a
     * name overwrites the file; for example, name "flows" with a Flow object gives flows.conf
     * holding configuration = { Flow = { name = "my-flow" } }.
     */
    private Path configuration(String name, String type, String objects) throws Exception
    {
        return Files.writeString(directory.resolve(name + ".conf"),
                "type = \"" + type + "\"\nname = \"" + name + "\"\nversion = \"1\"\nconfiguration = { " + objects + " }\n");
    }

    @Test
    void launchesAndStopsTCSFragment() throws Exception
    {
        Path flow = configuration("flows", "com.tibco.ep.tcs.configuration.tcsengine", "Flow = { name = \"my-flow\" }");
        // The engine writes into the "out" subdirectory, and port=0 is passed, so the test reads
        // the real port back from the output instead of assuming one; try-with-resources closes
        // the engine even when an assertion fails.
        try (ExampleEngineProcess engine = new ExampleEngineProcess(TCS, directory.resolve("out").toString(), "configuration=" + flow, "port=0"))
        {
            // group(1) holds the captured digits, so a line ending in "deploy port 40123" gives
            // 40123.
            int port = Integer.parseInt(engine.await("TCS flow engine engine deploy port (\\d+)").group(1));
            try (Socket client = new Socket("localhost", port))
            {
                assertTrue(client.isConnected());
            }
            engine.await("Running flow my-flow");
            assertEquals(0, engine.stop());
            engine.await("TCS flow engine shut down");
            // The dot is escaped because await takes a regular expression.
            engine.await("Deactivated configuration flows\\.conf");
        }
    }

    @Test
    void eventFlowDeploymentIsRefused() throws Exception
    {
        // A StreamBase-type file holding an EventFlowDeployment object, which a TCS fragment must
        // refuse.
        Path deployment = configuration("efd", "com.tibco.ep.streambase.configuration.sbengine", "EventFlowDeployment = { }");
        try (ExampleEngineProcess engine = new ExampleEngineProcess(TCS, directory.toString(), "configuration=" + deployment))
        {
            // The brackets are escaped for the regular expression; "1 of them" and "[efd]" follow
            // from the single file named efd.
            engine.await("A TCS engine cannot have EventFlowDeployment configurations associated with it, "
                    + "and this engine has 1 of them with names: \\[efd\\]");
            assertEquals(255, engine.stop());
        }
    }

    @Test
    void configurationsFollowEngineAffinity() throws Exception
    {
        // A null result means the property was unset, so finally clears it instead of setting it.
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        System.setProperty("com.kabira.platform.engine.name", "this-engine");
        List<Configuration> loaded = new ArrayList<>();
        try
        {
            // "any" has no engine affinity, "mine" matches this-engine, and "theirs" names another
            // engine.
            for (String[] flow : new String[][] { { "any", "" }, { "mine", "associatedWithEngines = [ \"this-engine\" ]" },
                    { "theirs", "associatedWithEngines = [ \"other-engine\" ]" } })
            {
                Path file = configuration(flow[0], "com.tibco.ep.tcs.configuration.tcsengine", "Flow = { name = " + flow[0] + ", " + flow[1] + " }");
                Configuration configuration = Configuration.loadFile(file.toString(), "", null);
                configuration.activate();
                loaded.add(configuration);
            }
            TCSFragment fragment = new TCSFragment(-1, directory);
            // "theirs" is left out because only other-engine is associated with it.
            assertEquals(Set.of("any", "mine"), fragment.getAllForEngine(Flow.class).keySet());
            // Either matching flow may be the singleton, so the test accepts both.
            assertTrue(Set.of("any", "mine").contains(fragment.getSingletonForEngine(Flow.class).hocon.getString("name")));

            // "theirs" is still active, so the null and empty results below show that only flows
            // for this engine count.
            loaded.get(0).deactivate();
            loaded.get(1).deactivate();
            assertNull(fragment.getSingletonForEngine(Flow.class));
            assertEquals(Set.of(), fragment.getAllForEngine(Flow.class).keySet());
        }
        finally
        {
            // Removing each configuration takes its Version out of ManagedObject's static extent,
            // so later tests in the same JVM don't see it.
            for (Configuration configuration : loaded)
            {
                configuration.deactivate();
                configuration.remove();
            }
            if (engineName == null)
            {
                System.clearProperty("com.kabira.platform.engine.name");
            }
            else
            {
                System.setProperty("com.kabira.platform.engine.name", engineName);
            }
        }
    }
}
