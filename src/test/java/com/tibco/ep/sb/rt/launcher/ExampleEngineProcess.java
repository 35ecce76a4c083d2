/*
 * Starts the example engine in a child JVM using this JVM's java binary and class path, and lets
 * tests drive it through its standard input and match its merged output. A daemon thread appends
 * each output line to a shared list under that list's lock and wakes any waiter. await scans the
 * list from its first line, so it also matches lines printed before the call. stop closes input,
 * which ends the engine, and returns the exit status. close destroys the process in any case, so a
 * try-with-resources block never leaves a child running.
 */
package com.tibco.ep.sb.rt.launcher;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The README's example engine, run in a child JVM on this JVM's class path: a fragment ends its
 * JVM when it stops.
 */
final class ExampleEngineProcess implements AutoCloseable
{
    private final Process process;

    private final PrintWriter input;

    /**
     * Every output line so far, in order; guarded by its own monitor and shared by the reader
     * thread, await and count.
     */
    private final List<String> output = new ArrayList<>();

    /**
     * @param options JVM options, such as -Dname=value.
     * @param arguments the example engine's arguments.
     */
    ExampleEngineProcess(List<String> options, String... arguments) throws IOException
    {
        this("com.kabira.platform.component.ExampleEngine", options, arguments);
    }

    /**
     * @param main the main class, starting the example engine.
     */
    ExampleEngineProcess(String main, List<String> options, String... arguments) throws IOException
    {
        List<String> command = new ArrayList<>();
        // The child runs the same java binary as this JVM, so both use one Java version.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(options);
        // The child gets this JVM's class path, so test classes such as the probe and the echo
        // provider resolve there too.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), main));
        command.addAll(List.of(arguments));
        // Merging standard error into standard output lets one reader see every line, and the
        // child never blocks on an unread error pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Autoflush sends each line to the child when send is called, instead of leaving it in a
        // buffer.
        input = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream())))
            {
                for (String line = lines.readLine(); line != null; line = lines.readLine())
                {
                    synchronized (output)
                    {
                        output.add(line);
                        output.notifyAll();
                    }
                }
            }
            catch (IOException e)
            {
                // the process ended
            }
        });
        // Daemon, so a reader still blocked on a live child cannot keep the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    void send(String line)
    {
        input.println(line);
    }

    /**
     * Waits up to 30 seconds for an output line that holds a match of the pattern.
     *
     * @return the match.
     */
    Matcher await(String regex) throws InterruptedException
    {
        Pattern pattern = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 30000;
        synchronized (output)
        {
            // seen persists across waits, so each line is tested only once; find matches anywhere
            // in a line, so patterns use ^ and $ when the whole line must match.
            for (int seen = 0;;)
            {
                for (; seen < output.size(); seen++)
                {
                    Matcher matcher = pattern.matcher(output.get(seen));
                    if (matcher.find())
                    {
                        return matcher;
                    }
                }
                long left = end - System.currentTimeMillis();
                // Fails early once the child has exited and every line has been scanned, instead
                // of waiting out the 30 seconds.
                if (left <= 0 || (!process.isAlive() && seen == output.size()))
                {
                    fail("no line matches " + regex + " in:\n" + String.join("\n", output));
                }
                // wait releases the lock so the reader can add lines; waking at least every 200 ms
                // notices the deadline and a child exit, which sends no notify.
                output.wait(Math.min(left, 200));
            }
        }
    }

    /**
     * @return how many output lines hold the text.
     */
    int count(String text)
    {
        synchronized (output)
        {
            return (int) output.stream().filter(line -> line.contains(text)).count();
        }
    }

    /**
     * Ends standard input and waits for the exit status.
     */
    int stop() throws InterruptedException
    {
        // Closing standard input tells the engine to stop; the 60-second bound fails the test
        // instead of letting it hang.
        input.close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the example engine did not exit");
        return process.exitValue();
    }

    @Override
    public void close()
    {
        // Takes no action on a process that has already exited, so it is harmless after stop.
        process.destroyForcibly();
    }
}
