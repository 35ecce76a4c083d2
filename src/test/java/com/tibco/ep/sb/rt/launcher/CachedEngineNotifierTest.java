/*
 * Runs the example engine in a child JVM with the cached-engine property set, writes deploy
 * requests to its standard input and matches its output. A known fragment type launches with the
 * parameters named on its request line, an unknown type is answered with UnsupportedTarget, and
 * closing input stops the engine with status 0.
 */
package com.tibco.ep.sb.rt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CachedEngineNotifierTest
{
    /**
     * JVM option passed to every child here; the requests sent afterwards are answered only
     * because the engine reads them from standard input.
     */
    private static final List<String> CACHED = List.of("-Dcom.tibco.ep.dtm.cachedEngine=true");

    @TempDir
    Path directory;

    @Test
    void deployRequestLaunchesFragmentWithItsParameters() throws Exception
    {
        Path flow = Files.writeString(directory.resolve("flow.conf"),
                "type = \"com.tibco.ep.tcs.configuration.tcsengine\"\nname = \"flows\"\nversion = \"1\"\n"
                        + "configuration = { Flow = { name = \"cached-flow\" } }\n");
        try (ExampleEngineProcess engine = new ExampleEngineProcess(CACHED, directory.resolve("out").toString()))
        {
            // port=0 lets the fragment take a free port, so the deploy-port line is matched with
            // any digits.
            engine.send("ep-tcs-fragment configuration=" + flow + " port=0");
            engine.await("^TargetLaunched$");
            engine.await("TCS flow engine engine deploy port \\d+");
            engine.await("Running flow cached-flow");
            // An unsupported request after a launch does not end the engine, since the later stop
            // still returns 0.
            engine.send("ep-nosuch-fragment x=1");
            engine.await("^UnsupportedTarget$");
            // The shutdown and deactivation lines are printed as the engine ends, so they are
            // awaited only after stop.
            assertEquals(0, engine.stop());
            engine.await("TCS flow engine shut down");
            engine.await("Deactivated configuration flow.conf");
        }
    }

    @Test
    void unknownFragmentTypeIsUnsupported() throws Exception
    {
        try (ExampleEngineProcess engine = new ExampleEngineProcess(CACHED, directory.toString()))
        {
            engine.send("ep-unknown-fragment port=0");
            engine.await("^UnsupportedTarget$");
            assertEquals(0, engine.stop());
        }
    }
}
