/*
 * Stand-in for the engine's discovery service description: only the LiveView function values.
 */
package com.tibco.ep.dtm.discovery;

public interface IService
{
    enum LiveViewFunction
    {
        SERVICE_ONLY,
        DATA_AND_SERVICE
    }
}
