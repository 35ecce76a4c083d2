/*
 * Stand-in for the engine's message bundles: the public static String fields of a class are
 * filled from the class-path resource named like the class with .properties. Locales are left
 * out.
 */
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import org.slf4j.LoggerFactory;

public class MessageBundle
{
    public static void initializeMessages(Class<?> bundle)
    {
        Properties messages = new Properties();
        String resource = bundle.getName().replace('.', '/') + ".properties";
        try (InputStream in = bundle.getClassLoader().getResourceAsStream(resource))
        {
            if (in != null)
            {
                messages.load(in);
            }
        }
        catch (IOException e)
        {
            LoggerFactory.getLogger(MessageBundle.class).warn("Cannot read {}: {}", resource, e.getMessage());
        }
        for (Field field : bundle.getFields())
        {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
            {
                String message = messages.getProperty(field.getName());
                if (message == null)
                {
                    LoggerFactory.getLogger(MessageBundle.class).warn("No message {} in {}", field.getName(), resource);
                    message = field.getName();
                }
                try
                {
                    field.set(null, message);
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
