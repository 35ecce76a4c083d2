package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.switchadmin.Configuration;

import java.nio.file.Path;

/**
 * ActiveConfiguration represents an existing application configuration instance.
 * 
 */
class ActiveConfiguration
{
    /**
     * Application configuration filename.
     */
    private final Path m_filename;
    
    /**
     * Internal representation of the application configuration.
     */
    private final Configuration m_configuration;
    
    /**
     * Construct an ActiveConfiguration instance.
     * 
     * @param filename Configuration filename.
     * @param configuration Internal representation of the application configuration.
     */
    ActiveConfiguration(Path filename, Configuration configuration)
    {
        m_filename = filename;
        m_configuration = configuration;
    }
    
    /**
     * Get the configuration filename.
     * 
     * @return Configuration filename.
     */
    Path getFilename()
    {
        return m_filename;
    }
    
    /**
     * Get the configuration type.
     * 
     * @return Configuration type.
     */
    String getType()
    {
        // The type, name and version getters read fields of the wrapped configuration, so a null
        // configuration fails on first use rather than at construction.
        return m_configuration.type;
    }
    
    /**
     * Get the configuration name.
     * 
     * @return Configuration name.
     */
    String getName()
    {
        return m_configuration.name;
    }
    
    /**
     * Get the configuration version.
     * 
     * @return Configuration version.
     */
    String getVersion()
    {
        return m_configuration.version;
    }
    
    /**
     * Get internal representation of the application configuration.
     * @return the configuration.
     */
    Configuration getConfiguration()
    {
        return m_configuration;
    }
    
    @Override
    public String toString()
    {
        // Only the last path element is shown. For example, /opt/app/node.conf with type, name and
        // version T, N, 1.0 prints "node.conf (T N 1.0)".
        return m_filename.getFileName() +
            " (" + m_configuration.type + 
            " "  + m_configuration.name + " " +
            m_configuration.version + ")";
    }
}
