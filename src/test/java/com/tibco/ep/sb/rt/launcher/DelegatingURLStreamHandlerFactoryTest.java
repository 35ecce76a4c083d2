/*
 * Checks two effects of initializing the server fragment class. The first is a URL stream handler
 * factory that serves extra protocols through registered providers while the built-in ones keep
 * working. The second is a pair of debugging properties that are set only when the JVM runs a JDWP
 * agent. The factory test works in this JVM, so it depends on no factory having been set before
 * it. The debugging test starts the engine in child JVMs through ExampleEngineProcess and reads
 * what a shutdown hook prints.
 */
package com.tibco.ep.sb.rt.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a test JVM of its own (surefire does not reuse forks): a JVM takes one URL stream
 * handler factory.
 */
class DelegatingURLStreamHandlerFactoryTest
{
    @TempDir
    Path directory;

    /**
     * Reads everything the URL's stream yields and decodes it as UTF-8.
     */
    private static String read(URL url) throws Exception
    {
        try (InputStream in = url.openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void loadingTheServerFragmentInstallsTheDelegatingFactoryOnce() throws Exception
    {
        // Before the fragment class is initialized, no handler knows echo, so the URL constructor
        // fails; the later success can then only come from the installed factory.
        assertThrows(MalformedURLException.class, () -> new URL("echo:/before"));

        // Passing true initializes the class and runs its static code, which installs the factory;
        // a plain load without initialization would not.
        Class.forName(StreamBaseServerFragment.class.getName(), true, Thread.currentThread().getContextClassLoader());

        // The echo provider returns the URL path as content, so the text read equals
        // "/hello/world".
        assertEquals("/hello/world", read(new URL("echo:/hello/world")));
        Path file = Files.writeString(directory.resolve("plain.txt"), "file content");
        assertEquals("file content", read(file.toUri().toURL()));
        assertTrue(new URL("http://localhost/").openConnection() instanceof HttpURLConnection);
        // A second install attempt ends in an Error, so the factory can be set at most once per
        // JVM.
        assertThrows(Error.class, DelegatingURLStreamHandlerFactory::init);
    }

    @Test
    void jdwpAgentEnablesFragmentDebuggingOnce() throws Exception
    {
        for (boolean debugging : new boolean[] { true, false })
        {
            List<String> options = debugging
                    ? List.of("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0",
                            "-Dcom.tibco.ep.dtm.fragment.type=ep-tcs-fragment")
                    : List.of("-Dcom.tibco.ep.dtm.fragment.type=ep-tcs-fragment");
            try (ExampleEngineProcess engine = new ExampleEngineProcess(DebugPropertiesProbe.class.getName(), options, directory.toString()))
            {
                assertEquals(0, engine.stop());
                // The probe prints from a shutdown hook, so its line exists only after stop.
                String properties = engine.await("^streambase\\.appgen\\.debug=.*").group();
                assertEquals(debugging ? "streambase.appgen.debug=true streambase.codegen.compile-debug=-g:vars,lines"
                        : "streambase.appgen.debug=null streambase.codegen.compile-debug=null", properties);
                // The enabling message appears exactly once with the agent and never without it.
                assertEquals(debugging ? 1 : 0, engine.count("Enabling fragment debugging"));
            }
        }
    }

    /**
     * The example engine, printing the debugging properties when the process ends.
     */
    static final class DebugPropertiesProbe
    {
        /**
         * The hook is registered before the engine starts so it prints the properties as the JVM
         * exits, after the fragment has had its chance to set them; "null" in the output means a
         * property was never set.
         */
        public static void main(String[] args) throws Exception
        {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("streambase.appgen.debug="
                    + System.getProperty("streambase.appgen.debug") + " streambase.codegen.compile-debug="
                    + System.getProperty("streambase.codegen.compile-debug"))));
            com.kabira.platform.component.ExampleEngine.main(args);
        }
    }
}
