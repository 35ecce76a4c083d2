/*
 * Stand-in for the engine's cached-engine notifier base: the managed object that the engine's
 * administration finds and asks to deploy. The administration commands themselves are left out.
 */
package com.tibco.ep.dtm.administration.cachedengine;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.ComponentException;

public abstract class CachedEngineNotifier extends ManagedObject
{
    public abstract TargetLaunchStatus fragmentDeploy(String[] applicationParameters) throws ComponentException;
}
