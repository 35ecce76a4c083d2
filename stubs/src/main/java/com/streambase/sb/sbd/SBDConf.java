/*
 * Stand-in for the server's sb.conf: the java.util.Properties XML file that the generator writes.
 * The server's own configuration schema is left out.
 */
package com.streambase.sb.sbd;

import com.streambase.sb.StreamBaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SBDConf
{
    public static final SBDConf EMPTY_CONF = new SBDConf(new Properties());

    private final Properties properties;

    private SBDConf(Properties properties)
    {
        this.properties = properties;
    }

    public SBDConf(File file) throws StreamBaseException
    {
        this(load(file));
    }

    /**
     * Reads a Properties XML file.
     *
     * @throws StreamBaseException carrying the file as its location when it cannot be read.
     */
    static Properties load(File file) throws StreamBaseException
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            properties.loadFromXML(in);
        }
        catch (IOException e)
        {
            throw new StreamBaseException("Cannot read " + file.getName() + ": " + e, e, file.getPath());
        }
        return properties;
    }
}
