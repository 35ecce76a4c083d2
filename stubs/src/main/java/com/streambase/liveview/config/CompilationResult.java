/*
 * Stand-in for the LiveView compiler's result.
 */
package com.streambase.liveview.config;

import java.io.File;
import java.util.Map;

public class CompilationResult
{
    private final int liveViewPort;

    private final int liveViewSSLPort;

    private final File sbApp;

    private final File sbConf;

    private final Map<String, String> declaredSystemProperties;

    private final String internalUsername;

    private final String internalPassword;

    CompilationResult(int liveViewPort, int liveViewSSLPort, File sbApp, File sbConf, Map<String, String> declaredSystemProperties,
            String internalUsername, String internalPassword)
    {
        this.liveViewPort = liveViewPort;
        this.liveViewSSLPort = liveViewSSLPort;
        this.sbApp = sbApp;
        this.sbConf = sbConf;
        this.declaredSystemProperties = declaredSystemProperties;
        this.internalUsername = internalUsername;
        this.internalPassword = internalPassword;
    }

    public int getLiveViewPort()
    {
        return liveViewPort;
    }

    public int getLiveViewSSLPort()
    {
        return liveViewSSLPort;
    }

    public File getSBApp()
    {
        return sbApp;
    }

    public File getSBConf()
    {
        return sbConf;
    }

    public Map<String, String> getDeclaredSystemProperties()
    {
        return declaredSystemProperties;
    }

    public String getLVInternalUsername()
    {
        return internalUsername;
    }

    public String getLVInternalPassword()
    {
        return internalPassword;
    }
}
