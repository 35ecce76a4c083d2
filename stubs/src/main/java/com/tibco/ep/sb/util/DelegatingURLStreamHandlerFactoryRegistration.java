/*
 * Stand-in for the engine's URL stream handler provider interface. The providers come from the
 * engine's jars through ServiceLoader; none ships here.
 */
package com.tibco.ep.sb.util;

import java.net.URLStreamHandlerFactory;

public interface DelegatingURLStreamHandlerFactoryRegistration
{
    boolean supports(String protocol);

    URLStreamHandlerFactory getFactory();
}
