/*
 * Stand-in for the engine's service discovery publisher: records are kept in this process and
 * logged. Broadcasting them to other nodes is left out.
 */
package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Publish
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Publish.class);

    private static final Map<String, String> RECORDS = new ConcurrentHashMap<>();

    public void add(String name, String type, Optional<String> address, Optional<Map<String, String>> properties)
            throws DiscoveryException
    {
        String record = "type " + type + " address " + address.orElse("") + " properties " + properties.orElse(Map.of());
        if (RECORDS.putIfAbsent(name, record) != null)
        {
            throw new DiscoveryException("service record " + name + " already exists");
        }
        LOGGER.info("Published service record {}: {}", name, record);
    }

    public void remove(String name) throws DiscoveryException
    {
        if (RECORDS.remove(name) == null)
        {
            throw new DiscoveryException("no service record " + name);
        }
        LOGGER.info("Removed service record {}", name);
    }
}
