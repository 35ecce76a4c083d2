package com.tibco.ep.sb.rt.launcher;

import com.tibco.ep.sb.util.DelegatingURLStreamHandlerFactoryRegistration;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * DelegatingURLStreamHandlerFactory provides an URLStreamHandlerFactory implementation
 * to locate the appropriate provider to handle each call to createURLStreamHandler.
 */
public class DelegatingURLStreamHandlerFactory implements URLStreamHandlerFactory
{
    /**
     * Factories discovered via ServiceLoader.
     */
    private final List<DelegatingURLStreamHandlerFactoryRegistration> factories;

    /**
     * Constructs a DelegatingURLStreamHandlerFactory, <code>factories</code> will be
     * populated usin a ServiceLoader using <code>classLoader</code>.
     *
     * @param classLoader the ClassLoader for use by the ServiceLoader.
     */
    DelegatingURLStreamHandlerFactory(ClassLoader classLoader)
    {
        // Providers are discovered once, here. A provider that becomes visible to the class loader
        // later is never consulted.
        factories = StreamSupport.stream(ServiceLoader.load(DelegatingURLStreamHandlerFactoryRegistration.class,
                classLoader).spliterator(), false).collect(Collectors.toList());
    }

    /**
     * Providers are tried in ServiceLoader order and the first that supports the protocol creates
     * the handler. Returning null lets URL fall back to its built-in handlers for that protocol.
     */
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol)
    {
        // iterate over our factories, find the first one that supports the protocol, and ask it to create a handler
        return factories.stream().filter(f -> f.supports(protocol))
                .findFirst().map(f -> f.getFactory().createURLStreamHandler(protocol)).orElse(null);
    }

    /**
     * Initializes URL.setURLStreamHandlerFactory with a DelegatingURLStreamHandlerFactory
     * using current thread's context ClassLoader.
     *
     * @throws Error If a factory has already been defined or if a security manager is present.
     */
    public static void init() throws Error
    {
        // ServiceLoader treats a null context class loader as the system class loader.
        init(Thread.currentThread().getContextClassLoader());
    }

    /**
     * Initializes URL.setURLStreamHandlerFactory with a DelegatingURLStreamHandlerFactory
     * using <code>classLoader</code>.
     *
     * @param classLoader the ClassLoader, see URL.setURLStreamHandlerFactory for details.
     * @throws Error If a factory has already been defined or if a security manager is present.
     */
    public static void init(ClassLoader classLoader) throws Error
    {
        // URL accepts a factory at most once per JVM, so a second init call throws Error.
        URL.setURLStreamHandlerFactory(new DelegatingURLStreamHandlerFactory(classLoader));
    }
}
