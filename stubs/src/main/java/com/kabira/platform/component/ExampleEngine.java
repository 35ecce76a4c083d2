/*
 * The example engine: a stand-in for the engine that loads the launcher, doing the engine's part
 * and no more. It creates the launcher's notifiers, hands them the output directory, the target
 * archive and the application parameters, and drives their life cycle in transactions; with
 * -Dcom.tibco.ep.dtm.cachedEngine=true each line of standard input is a deploy request (a fragment
 * type and its parameters). At the end of standard input it terminates the notifiers; a running
 * fragment then exits the process with its status. The engine's node, shared memory, management
 * and the rest of its components are left out.
 *
 * Usage: ExampleEngine <output directory> [<target archive>] [name=value ...]
 */
package com.kabira.platform.component;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.administration.cachedengine.CachedEngineNotifier;
import com.tibco.ep.dtm.administration.cachedengine.TargetLaunchStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ExampleEngine
{
    private static final String[] NOTIFIERS = { "com.tibco.ep.sb.rt.launcher.EventFlowNotifier",
            "com.tibco.ep.sb.rt.launcher.LiveViewNotifier", "com.tibco.ep.sb.rt.launcher.TCSNotifier" };

    /**
     * Held, inside the transaction, while the notifiers' hooks run, so that a fragment's exit
     * waits for their end.
     */
    private static final Object HOOKS = new Object();

    private interface Hook
    {
        void call(Notifier notifier) throws ComponentException;
    }

    private ExampleEngine()
    {
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.err.println("usage: ExampleEngine <output directory> [<target archive>] [name=value ...]");
            System.exit(2);
        }
        File outputDirectory = new File(args[0]).getAbsoluteFile();
        outputDirectory.mkdirs();
        setDefault("com.kabira.platform.engine.name", "engine");
        setDefault("com.kabira.platform.node.name", "node");
        setDefault("com.tibco.ep.dtm.nodeInstallDirectory", outputDirectory.getPath());
        File targetArchive = null;
        List<String> parameters = new ArrayList<>();
        for (String arg : Arrays.asList(args).subList(1, args.length))
        {
            if (arg.contains("="))
            {
                parameters.add(arg);
            }
            else
            {
                targetArchive = new File(arg).getAbsoluteFile();
            }
        }

        List<Notifier> notifiers = new ArrayList<>();
        for (String name : NOTIFIERS)
        {
            Constructor<?> constructor = Class.forName(name).getDeclaredConstructor();
            constructor.setAccessible(true);
            Notifier notifier = (Notifier) constructor.newInstance();
            notifier.outputDirectory = outputDirectory;
            notifier.targetArchive = targetArchive;
            notifier.targetName = targetArchive == null ? null : targetArchive.getName();
            notifier.applicationParameters = parameters.toArray(new String[0]);
            notifiers.add(notifier);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (HOOKS)
            {
                System.out.flush();
            }
        }));

        try
        {
            inTransaction("initialize", notifiers, Notifier::preConfigurationInitialize, Notifier::postConfigurationInitialize,
                    Notifier::postApplicationConfigurationInitialize);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null; line = in.readLine())
            {
                if (Boolean.getBoolean("com.tibco.ep.dtm.cachedEngine") && !line.isBlank())
                {
                    deploy(line.trim().split("\\s+"));
                }
            }
            inTransaction("terminate", notifiers, Notifier::preApplicationConfigurationTerminate, Notifier::preConfigurationTerminate,
                    Notifier::postConfigurationTerminate);
        }
        catch (RuntimeException e)
        {
            System.err.println("Engine failed: " + (e.getCause() instanceof ComponentException ? e.getCause() : e));
            System.exit(1);
        }

        // A running fragment ends the process with its own status.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread.getName().endsWith(" Fragment"))
            {
                thread.join();
            }
        }
        System.exit(0);
    }

    private static void setDefault(String name, String value)
    {
        if (System.getProperty(name) == null)
        {
            System.setProperty(name, value);
        }
    }

    /**
     * Calls each hook on each notifier in one transaction.
     */
    private static void inTransaction(String name, List<Notifier> notifiers, Hook... hooks)
    {
        new Transaction(name)
        {
            @Override
            protected void run()
            {
                synchronized (HOOKS)
                {
                    for (Hook hook : hooks)
                    {
                        for (Notifier notifier : notifiers)
                        {
                            try
                            {
                                hook.call(notifier);
                            }
                            catch (ComponentException e)
                            {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Deploys a fragment of the request's type, with its parameters, to the cached engine.
     */
    private static void deploy(String[] request)
    {
        String previousType = System.setProperty("com.tibco.ep.dtm.fragment.type", request[0]);
        new Transaction("deploy " + request[0])
        {
            @Override
            protected void run()
            {
                try
                {
                    TargetLaunchStatus status = ManagedObject.extent(CachedEngineNotifier.class).get(0)
                            .fragmentDeploy(Arrays.copyOfRange(request, 1, request.length));
                    if (status == TargetLaunchStatus.UnsupportedTarget)
                    {
                        // Nothing was deployed: the fragment type stays as it was, unset where it was unset.
                        System.getProperties().compute("com.tibco.ep.dtm.fragment.type", (name, type) -> previousType);
                    }
                    System.out.println(status);
                }
                catch (ComponentException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }.execute();
    }
}
