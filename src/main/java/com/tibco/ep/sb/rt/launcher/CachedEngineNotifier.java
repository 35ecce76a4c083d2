/*
 * Routes a cached-engine fragment deploy request to the first registered fragment notifier that
 * reports a supported target, and answers UnsupportedTarget when none does. Registration and
 * lookup both lock this instance, so a notifier being added cannot interleave with a selection.
 */
package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.component.ComponentException;
import com.tibco.ep.dtm.administration.cachedengine.TargetLaunchStatus;

import java.util.ArrayList;
import java.util.List;

public class CachedEngineNotifier extends com.tibco.ep.dtm.administration.cachedengine.CachedEngineNotifier
{
    @ByReference
    private List<FragmentNotifier> fragmentNotifiers = new ArrayList<FragmentNotifier>();

    CachedEngineNotifier(FragmentNotifier fragmentNotifier)
    {
    }

    public TargetLaunchStatus fragmentDeploy(String[] applicationParameters)
            throws ComponentException
    {
        FragmentNotifier notifier = getFragmentNotifier();
        if (notifier == null)
        {
            return TargetLaunchStatus.UnsupportedTarget;
        }
        // A ComponentException from the deploy propagates to the caller, so TargetLaunched is
        // returned only after the deploy completes.
        notifier.deployFragment(applicationParameters);
        return TargetLaunchStatus.TargetLaunched;
    }

    synchronized void addFragmentNotifier(FragmentNotifier fragmentNotifier)
    {
        fragmentNotifiers.add(fragmentNotifier);
    }

    private synchronized FragmentNotifier getFragmentNotifier()
    {
        // Notifiers are checked in registration order, so an earlier one wins when several accept.
        for (FragmentNotifier notifier : fragmentNotifiers)
        {
            if (notifier.isSupportedTarget())
            {
                return notifier;
            }
        }
        return null;
    }
}
