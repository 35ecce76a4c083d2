/*
 * Stand-in for the LiveView project compiler: it checks that the project holds a LiveView
 * configuration (*.lvconf) and writes, into liveview.project.out, the application that the server
 * stand-in loads, naming the job's LiveView ports (where the job sets none, the configured
 * liveview.port and liveview.ssl.port) and a fresh internal user and password. The
 * project's liveview.properties, when there is one, gives the declared system properties.
 * Compiling tables, queries and EventFlow code is left out.
 */
package com.streambase.liveview.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

public class Compiler
{
    public static class CompilationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public CompilationException(String message)
        {
            super(message);
        }
    }

    private final CompilationJob job;

    private final String sbconf;

    private final boolean servicesOnly;

    public Compiler(CompilationJob job, String sbconf, boolean servicesOnly)
    {
        this.job = job;
        this.sbconf = sbconf;
        this.servicesOnly = servicesOnly;
    }

    public CompilationResult compile()
            throws CompilationException, IOException, ConfigExceptionType.ConfigException, JAXBException, SAXException
    {
        File[] lvconfs = job.projectDirectory.listFiles((dir, name) -> name.endsWith(".lvconf"));
        if (lvconfs == null || lvconfs.length == 0)
        {
            throw new CompilationException("No LiveView configuration (*.lvconf) in project " + job.projectDirectory);
        }

        Map<String, String> declared = new HashMap<>();
        Path projectProperties = job.projectDirectory.toPath().resolve("liveview.properties");
        if (Files.isRegularFile(projectProperties))
        {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(projectProperties))
            {
                properties.load(in);
            }
            properties.forEach((k, v) -> declared.put(k.toString(), v.toString()));
        }

        String user = "lvintern";
        String password = UUID.randomUUID().toString();
        Properties app = new Properties();
        app.setProperty("container", "default");
        app.setProperty("module", "");
        int liveViewPort = job.liveViewPort < 0 ? Integer.getInteger("liveview.port", -1) : job.liveViewPort;
        int liveViewSSLPort = job.liveViewSSLPort < 0 ? Integer.getInteger("liveview.ssl.port", -1) : job.liveViewSSLPort;
        app.setProperty("liveview.port", Integer.toString(liveViewPort));
        app.setProperty("liveview.ssl.port", Integer.toString(liveViewSSLPort));
        app.setProperty("liveview.services.only", Boolean.toString(servicesOnly));
        app.setProperty("liveview.user", user);
        app.setProperty("liveview.password", password);
        Path out = Paths.get(System.getProperty("liveview.project.out"));
        Files.createDirectories(out);
        File sbApp = out.resolve(job.projectDirectory.getName() + ".lvapp").toFile();
        try (OutputStream stream = Files.newOutputStream(sbApp.toPath()))
        {
            app.storeToXML(stream, "LiveView project " + job.projectDirectory.getName() + ", " + lvconfs.length + " configuration(s)");
        }
        return new CompilationResult(liveViewPort, liveViewSSLPort, sbApp, new File(sbconf), declared, user, password);
    }
}
