/*
 * Stand-in for the TCS runtime's flow configuration: the flow's identification from its name.
 * The flow's steps and connections are left out.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.tcs.configuration.tcsengine.Flow;

public class FlowConfig
{
    public static final class Identification
    {
        private final String uniqueID;

        Identification(String uniqueID)
        {
            this.uniqueID = uniqueID;
        }

        public String getUniqueID()
        {
            return uniqueID;
        }
    }

    private final Identification identification;

    /**
     * @throws ValidationException if the flow has no name.
     */
    public FlowConfig(Flow flow) throws ValidationException
    {
        if (!flow.hocon.hasPath("name"))
        {
            throw new ValidationException("Flow configuration has no name");
        }
        identification = new Identification(flow.hocon.getString("name"));
    }

    public Identification getIdentification()
    {
        return identification;
    }
}
