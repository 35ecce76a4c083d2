/*
 * Tests the EventFlow fragment. Two tests launch it in a child JVM and follow its log, one checks
 * how Fragment shortens a failure's cause chain into one message, and two call EventFlowNotifier's
 * private port steps through NotifierMethods. Port 0 and ServerSocket(0) let the system choose
 * free ports, so these tests never depend on a fixed port being free.
 */
package com.tibco.ep.sb.rt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.component.ComponentException;
import com.streambase.sb.StreamBaseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventFlowLaunchTest
{
    private static final List<String> EVENTFLOW = List.of("-Dcom.tibco.ep.dtm.fragment.type=ep-eventflow-fragment");

    @TempDir
    Path directory;

    @Test
    void launchesAndStopsEventFlowFragment() throws Exception
    {
        // The configuration leaves the listen port as the substitution variable PORT, and the
        // substitution argument sets it to 0, so the engine binds a free port.
        Path configuration = Files.writeString(directory.resolve("engine.conf"),
                "type = \"com.tibco.ep.streambase.configuration.sbengine\"\nname = \"engine-configuration\"\nversion = \"1.0.0\"\n"
                        + "configuration = { StreamBaseEngine = { listenPort = ${PORT} } }\n");

        try (ExampleEngineProcess engine = new ExampleEngineProcess(EVENTFLOW, directory.resolve("out").toString(),
                "configuration=" + configuration, "substitution=\"PORT=0\""))
        {
            // Group 1 captures the port actually bound; the service-record line and the client
            // socket both use it.
            int port = Integer.parseInt(engine.await("EventFlow fragment URI sb://[^:]+:(\\d+)").group(1));
            engine.await("Published service record eventflow\\.engine\\.node: type eventflow address sb://[^:]+:" + port);
            // A successful connection shows the fragment really listens on the port it reported.
            try (Socket client = new Socket("localhost", port))
            {
                assertTrue(client.isConnected());
            }
            assertEquals(0, engine.stop());
            engine.await("Removed service record eventflow\\.engine\\.node");
            engine.await("Deactivated configuration engine\\.conf");
        }
    }

    @Test
    void fragmentFailingInItsThreadExitsWith255() throws Exception
    {
        // The archive path names a file that is never written, so loading fails inside the
        // fragment's thread.
        String archive = directory.resolve("missing.sbar").toString();
        try (ExampleEngineProcess engine = new ExampleEngineProcess(List.of("-Dcom.tibco.ep.dtm.fragment.type=ep-eventflow-fragment",
                "-Dcom.tibco.ep.dtm.deploy.tool.used=true"), directory.resolve("out").toString(), archive))
        {
            engine.await("Fragment engine terminated with status -1 caused by .* at location " + archive);
            // The fragment ends with status -1, and the child's exit value is that status taken
            // modulo 256, that is 255.
            assertEquals(255, engine.stop());
        }
    }

    @Test
    void formatLoggedMessageShortensTheChain()
    {
        IOException root = new IOException("disk full");
        // The cause's message repeats its root's toString, so it is replaced by "[ see root cause
        // for message ]", followed by the archive location and then "caused by" with the root
        // exception.
        String message = Fragment.formatLoggedMessage("f1", -1,
                new StreamBaseException("load failed: " + root, root, "app.sbar"));

        assertEquals("java.lang.Exception: Fragment f1 terminated with status -1"
                + " caused by load failed: [ see root cause for message ] at location app.sbar"
                + " caused by java.io.IOException: disk full", message);
        // An exception with no message and no cause adds only its class name after "caused by".
        assertEquals("java.lang.Exception: Fragment f1 terminated with status 12345 caused by java.io.FileNotFoundException",
                Fragment.formatLoggedMessage("f1", 12345, new FileNotFoundException()));
    }

    @Test
    void commandLinePortWinsOverConfiguredPort() throws Exception
    {
        // The command-line port=10000 wins over a configured 20000, and with no port parameter the
        // configured 20000 is used; port=0 from either source yields a free port above 1024.
        EventFlowNotifier notifier = new EventFlowNotifier();
        NotifierMethods.set(notifier, "configuredPort", 20000);
        assertEquals(10000, NotifierMethods.call(notifier, "getListenPort", "port=10000"));
        assertEquals(20000, NotifierMethods.call(notifier, "getListenPort"));
        assertTrue((int) NotifierMethods.call(notifier, "getListenPort", "port=0") > 1024);
        NotifierMethods.set(notifier, "configuredPort", 0);
        assertTrue((int) NotifierMethods.call(notifier, "getListenPort") > 1024);
    }

    @Test
    void listenPortInUseStopsTheLaunch() throws Exception
    {
        EventFlowNotifier notifier = new EventFlowNotifier();
        try (ServerSocket busy = new ServerSocket(0))
        {
            NotifierMethods.set(notifier, "configuredPort", busy.getLocalPort());
            // busy still holds the configured port open, so the check fails and its message quotes
            // that port.
            ComponentException inUse = assertThrows(ComponentException.class, () -> NotifierMethods.call(notifier, "testListenPort"));
            assertEquals("EventFlow client API listen port \"" + busy.getLocalPort() + "\" is in use", inUse.getMessage());
            // A command-line port=0 replaces the busy configured port, so the same check passes.
            NotifierMethods.call(notifier, "testListenPort", "port=0");
        }
    }
}
