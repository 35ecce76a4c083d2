/*
 * Stand-in for the engine's component Notifier: the life-cycle hooks, empty, and what the engine
 * hands the notifier. The engine's component loading is left out: the example engine in this
 * package fills the fields.
 */
package com.kabira.platform.component;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

public abstract class Notifier
{
    File outputDirectory;

    String[] applicationParameters = new String[0];

    File targetArchive;

    String targetName;

    protected void preConfigurationInitialize() throws ComponentException
    {
    }

    protected void postConfigurationInitialize() throws ComponentException
    {
    }

    protected void postApplicationConfigurationInitialize() throws ComponentException
    {
    }

    protected void preApplicationConfigurationTerminate() throws ComponentException
    {
    }

    protected void preConfigurationTerminate() throws ComponentException
    {
    }

    protected void postConfigurationTerminate() throws ComponentException
    {
    }

    public File getOutputDirectory()
    {
        return outputDirectory;
    }

    public String[] getApplicationParameters()
    {
        return applicationParameters;
    }

    public File getTargetArchive()
    {
        return targetArchive;
    }

    public String getTargetName()
    {
        return targetName;
    }

    /**
     * The file a name denotes: absolute, relative to the working directory, or a file on the
     * class path; else null.
     */
    public File getResource(String name)
    {
        File file = new File(name);
        if (file.isFile())
        {
            return file.getAbsoluteFile();
        }
        URL url = Thread.currentThread().getContextClassLoader().getResource(name);
        if (url == null || !"file".equals(url.getProtocol()))
        {
            return null;
        }
        try
        {
            return Paths.get(url.toURI()).toFile();
        }
        catch (URISyntaxException e)
        {
            return null;
        }
    }
}
