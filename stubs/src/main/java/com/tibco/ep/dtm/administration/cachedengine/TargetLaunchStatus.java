/*
 * Stand-in for the engine's TargetLaunchStatus: the two answers the launcher gives.
 */
package com.tibco.ep.dtm.administration.cachedengine;

public enum TargetLaunchStatus
{
    TargetLaunched,
    UnsupportedTarget
}
