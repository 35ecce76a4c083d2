/*
 * Stand-in for the LiveView compiler's job: the project directory and the port overrides.
 */
package com.streambase.liveview.config;

import java.io.File;

public class CompilationJob
{
    final File projectDirectory;

    int liveViewPort = -1;

    int liveViewSSLPort = -1;

    int streamBasePort = -1;

    public CompilationJob(File projectDirectory)
    {
        this.projectDirectory = projectDirectory;
    }

    public void setLiveViewPortOverride(int port)
    {
        liveViewPort = port;
    }

    public void setLiveViewSSLPortOverride(int port)
    {
        liveViewSSLPort = port;
    }

    public void setStreamBasePortOverride(int port)
    {
        streamBasePort = port;
    }
}
