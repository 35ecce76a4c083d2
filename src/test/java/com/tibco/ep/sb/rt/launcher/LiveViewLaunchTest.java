/*
 * Tests the LiveView fragment. Two tests launch it in child JVMs: one with a project that holds a
 * LiveView configuration, which starts and stops gracefully, and one with an empty project, which
 * fails. Other tests call LiveViewNotifier's private port and project-directory steps through
 * NotifierMethods. Those in-process tests change system properties, so a copy taken for each test
 * is restored after it.
 */
package com.tibco.ep.sb.rt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.component.ComponentException;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveViewLaunchTest
{
    private static final List<String> LIVEVIEW = List.of("-Dcom.tibco.ep.dtm.fragment.type=ep-liveview-fragment");

    @TempDir
    Path directory;

    /**
     * JUnit creates a new test instance per test by default, so this copy is taken just before
     * each test; restoring it also undoes the change to java.class.path.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @AfterEach
    void restoreSystemProperties()
    {
        System.setProperties(saved);
    }

    @Test
    void launchesAndGracefullyStopsLiveViewFragment() throws Exception
    {
        Path project = Files.createDirectories(directory.resolve("project"));
        // A minimal lvconf file is enough for compilation; the next test shows that a project
        // without one fails.
        Files.writeString(project.resolve("tables.lvconf"), "<liveview-configuration/>");
        // The artifact wait comes after the fragment has chosen its shutdown URI, so the stop waits for it.
        List<String> options = List.of(LIVEVIEW.get(0), "-Dorg.slf4j.simpleLogger.log.com.tibco.ep.sb.ads.internal.ArtifactService=debug");
        try (ExampleEngineProcess engine = new ExampleEngineProcess(options, directory.resolve("out").toString(), "project=" + project))
        {
            String uris = engine.await("LiveView fragment URIs sb://[^:]+:\\d+ lv://[^:]+:\\d+ null").group();
            engine.await("Published service record liveview\\.engine\\.node: type liveview address sb://[^:]+:\\d+,lv://[^:]+:\\d+ "
                    + "properties \\{Function=DATA_AND_SERVICE\\}");
            engine.await("No artifacts pending");
            // The compiled application is written to out as project.lvapp, named after the project
            // directory; the awaited URIs serve as the failure message.
            assertTrue(Files.isRegularFile(directory.resolve("out/project.lvapp")), uris);
            assertEquals(0, engine.stop());
            // Closing input ends the fragment through a LiveView client shutdown request, which
            // logs this line.
            engine.await("LiveView client requested shutdown");
        }
    }

    @Test
    void projectWithoutLiveViewConfigurationFails() throws Exception
    {
        Path project = Files.createDirectories(directory.resolve("project"));
        try (ExampleEngineProcess engine = new ExampleEngineProcess(LIVEVIEW, directory.resolve("out").toString(), "project=" + project))
        {
            // A compile failure ends the fragment with status -1, so the process exits with 255.
            engine.await("terminated with status -1 caused by LiveView compilation failed caused by No LiveView configuration");
            assertEquals(255, engine.stop());
        }
    }

    @Test
    void portProblemsAreReportedTogether() throws Exception
    {
        try (ServerSocket secure = new ServerSocket(0); ServerSocket eventFlow = new ServerSocket(0))
        {
            // The secure port is busy, the non-secure port is not a number, and the EventFlow port
            // passed as a parameter is busy; all three problems come back in one exception, in the
            // order secure, non-secure, EventFlow.
            System.setProperty("liveview.ssl.port", Integer.toString(secure.getLocalPort()));
            System.setProperty("liveview.port", "http");
            ComponentException problems = assertThrows(ComponentException.class,
                    () -> NotifierMethods.call(new LiveViewNotifier(), "testListenPorts", "port=" + eventFlow.getLocalPort()));
            assertEquals("LiveView client API secure listen port \"" + secure.getLocalPort() + "\" is in use, "
                    + "LiveView client API non-secure listen port \"http\" is not a valid port number, "
                    + "EventFlow client API listen port \"" + eventFlow.getLocalPort() + "\" is in use", problems.getMessage());
        }
    }

    @Test
    void commandLinePortsWinAndFreePortsDiffer() throws Exception
    {
        LiveViewNotifier notifier = new LiveViewNotifier();
        // liveviewport=10000 wins over the liveview.port property 20000 and port=10001 over the
        // configured 20001, giving 10000, 10001 and -1 for the unset secure port; with no
        // parameters the result is -1, 20001, -1.
        System.setProperty("liveview.port", "20000");
        NotifierMethods.set(notifier, "configuredSBListenPort", 20001);
        NotifierMethods.call(notifier, "setListenPorts", "liveviewport=10000", "port=10001");
        assertEquals(List.of(10000, 10001, -1), ports(notifier));

        NotifierMethods.call(notifier, "setListenPorts");
        assertEquals(List.of(-1, 20001, -1), ports(notifier));

        // With every source 0, each port is resolved to a free port above 1024, and the three
        // results all differ.
        System.setProperty("liveview.port", "0");
        System.setProperty("liveview.ssl.port", "0");
        NotifierMethods.set(notifier, "configuredSBListenPort", 0);
        NotifierMethods.call(notifier, "setListenPorts");
        List<Integer> free = ports(notifier);
        assertTrue(free.stream().allMatch(port -> port > 1024), free.toString());
        assertEquals(3, free.stream().distinct().count(), free.toString());
    }

    /**
     * Returns the ports in the order non-secure LiveView, EventFlow, secure LiveView.
     */
    private static List<Integer> ports(LiveViewNotifier notifier) throws ReflectiveOperationException
    {
        return List.of((Integer) NotifierMethods.get(notifier, "ldmNonSecureListenPort"), (Integer) NotifierMethods.get(notifier, "sbListenPort"),
                (Integer) NotifierMethods.get(notifier, "ldmSecureListenPort"));
    }

    @Test
    void projectDirectoryIsFoundOnTheClassPath() throws Exception
    {
        // Identifier f1 selects the class path entry ending in fragments/f1 over the project
        // parameter; fragments/f2 is on the class path but never created, so for f2 the project
        // parameter "elsewhere" is returned.
        Path fragment = Files.createDirectories(directory.resolve("fragments").resolve("f1"));
        System.setProperty("com.tibco.ep.dtm.fragment.identifier", "f1");
        System.setProperty("java.class.path", directory + File.pathSeparator + directory.resolve("fragments/f2") + File.pathSeparator + fragment);
        assertEquals(fragment.toFile(), NotifierMethods.call(new LiveViewNotifier(), "getProjectDirectory", "project=elsewhere"));

        System.setProperty("com.tibco.ep.dtm.fragment.identifier", "f2");
        assertNotEquals(fragment.toFile(), NotifierMethods.call(new LiveViewNotifier(), "getProjectDirectory", "project=elsewhere"));
        assertEquals(new File("elsewhere"), NotifierMethods.call(new LiveViewNotifier(), "getProjectDirectory", "project=elsewhere"));
    }
}
