package com.tibco.ep.sb.rt.launcher;

import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.swbuiltin.TransactionNotifier;
import com.streambase.sb.StreamBaseException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.dtm.logging.LoggingHelpers;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for fragments run as daemon threads inside the engine.
 */
abstract class Fragment extends Thread
{
    /**
     * Error exit code returned when Fragment is unable to start for any reason.
     */
    private static final int START_EXCEPTION_EXIT_CODE = -1;
    
    /**
     * ##### keeps exit codes free of grouping separators, e.g. 12345 rather than 12,345; -1 prints
     * as "-1".
     */
    private static final String _TERMINATION_MESSAGE = "Fragment {0} terminated with status {1,number,#####}";
    
    /*
     * StreamBase sometimes has null or Java-specific messages that we need to ignore.
     */
    private static final String JAVA_EXCEPTION_PREFIX = "java.";
    
    private static final String JAVAX_EXCEPTION_PREFIX = "javax.";
    
    /*
     * identifier used to distinguish this fragment from other fragments running in the same engine.
     * in the special case where this fragment is not running with more than one other fragment in
     * a single engine, the fairly safe assumption is made that the engine identifier is the same
     * as the fragment identifier.
     */
    private final String fragmentIdentifier;
    
    /*
     * fragment logger.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    /*
     * path to fragment target SBAR file.
     */
    private String targetPath = null;
    
    /**
     * Construct a fragment daemon thread.
     * 
     * @param threadNamePrefix prefix for the fragment thread, helpful when realm is loading
     *                         Executable fragments, but can be anything meaningful.
     */
    Fragment(String threadNamePrefix)
    {
        super(threadNamePrefix);
        
        // Daemon thread, so the fragment never on its own keeps the JVM alive.
        setDaemon(true);

        // The dtm fragment identifier property wins, otherwise the engine name is used.
        String identifier = System.getProperty("com.tibco.ep.dtm.fragment.identifier");
        if (identifier == null)
        {
            fragmentIdentifier = System.getProperty("com.kabira.platform.engine.name");
        }
        else
        {
            fragmentIdentifier = identifier;
        }
        // Replaces the constructor name, e.g. prefix "EventFlow" yields thread name "EventFlow
        // Fragment".
        setName(MessageFormat.format("{0} {1}", threadNamePrefix, "Fragment"));
    }

    /**
     * Starts this thread once the current transaction commits, using the
     * managed StartFragment notifier.
     */
    void startFragment()
    {
        // Only creates the managed notifier. The thread starts in its onCommit, so the caller's
        // transaction must commit first.
        new StartFragment(this);
    }

    /**
     * Runs this thread.  Internally this calls runFragment() which is implemented by subclasses.
     *
     *  Once this method completes, the fragment process will terminate, if it
     *  hasn't done so already.
     */
    @Override
    public final void run() 
    {
        // Stays 0 when runFragment returns normally without error, and is then replaced by its
        // status. Any failure sets it to -1.
        int exitCode = 0;
        try
        {
            // Just call the implementation-specific runner method.
            // Processing will commence once start() is called
            // in StartFragment.onCommit
            exitCode = runFragment();
            logger.debug(MessageFormat.format(_TERMINATION_MESSAGE, fragmentIdentifier, exitCode));
        }
        catch(ThreadDeath e)
        {
            // ThreadDeath exceptions cannot be ignored
            throw e;
        }
        catch (InternalErrorException e)
        {
            // log internal error
            LoggingHelpers.internalError(e);
            // Internal errors go to the shared helper instead of this fragment's logger.
            exitCode = START_EXCEPTION_EXIT_CODE;     
        }
        catch (Throwable t)
        {
            exitCode = START_EXCEPTION_EXIT_CODE;
            String msg = formatLoggedMessage(fragmentIdentifier, exitCode, t);
            // The full stack trace is logged only when trace is enabled; otherwise just the
            // condensed chain.
            if (logger.isTraceEnabled())
            {
                logger.error(msg, t);
            }
            else
            {
                logger.error(msg);
            }
        }
        
        // Ends the whole JVM with the exit code, even 0, unless a subclass reports white-box
        // testing. A rethrown ThreadDeath never gets here.
        if (!isWhiteBoxTesting())
        {
            // Except for during white-box testing, let's get out of here
            System.exit(exitCode);
        }
    }

    /**
     * Format a fragment terminating message.
     * 
     * This message will be copied as-is to the fragment log file.
     * 
     * @param fragmentIdentifier fragment identifier.
     * @param exitCode exit code of the fragment.
     * @param t throwable that resulted in this fragment's termination.
     * @return fragment terminating message.
     */
    static String formatLoggedMessage(String fragmentIdentifier, int exitCode, Throwable t)
    {
        /*
         * Add a new top-level exception for fragment termination
         */
        Exception wrapper = new Exception(MessageFormat.format(_TERMINATION_MESSAGE, fragmentIdentifier, exitCode), t);
        
        /*
         * Identify exception chain and root cause.
         */
        List<Throwable> exceptionChain = new ArrayList<>();
        // Walks wrapper, cause, cause's cause, and so on. The last element is the root cause.
        Throwable current = wrapper;
        while(current != null)
        {
            exceptionChain.add(current);
            
            current = current.getCause();
        }
        
        /*
         * Create fragment termination message addressing deeper StreamBase
         * exception location information and avoiding repeated messages for
         * each level in the chain.
         */
        Throwable rootCause = exceptionChain.get(exceptionChain.size() - 1);
        // Root message is computed once so repeated copies in outer messages can be replaced. For
        // example, "load failed: java.io.IOException: disk full" over a root IOException("disk
        // full") becomes "load failed: [ see root cause for message ]".
        String rootCauseMessage = getMessage(rootCause);
        StringBuilder sb = new StringBuilder();
        exceptionChain.forEach(ex -> {
            if (sb.length() > 0)
            {
                sb.append(" caused by ");
            }
            
            /*
             * StreamBase may sometimes have null or Java-specific messages that we need to ignore.
             */
            String exMsg = getMessage(ex);
            // The wrapper is itself a java.lang.Exception, so it is rendered with its class name.
            if (ex != rootCause)
            {
                exMsg = exMsg.replace(rootCauseMessage, "[ see root cause for message ]");
            }
            sb.append(exMsg);

            /*
             * Include StreamBase underlying exception location information
             * on a per-exception basis.
             */
            if (ex instanceof StreamBaseException)
            {
                StreamBaseException sbex = (StreamBaseException)ex;
                // A location is appended only when present and its human-readable form is not
                // empty.
                if ((sbex.getLocation() != null) &&
                    !sbex.getLocation().toHumanReadableString().isEmpty())
                {
                    sb.append(" at location ").append(sbex.getLocation());
                }
            }
        });

        return sb.toString();
    }
    
    /**
     * Get fully-qualified and more meaningful exception messages:
     * 
     * In cases where StreamBase returns null, fully-qualified class name,
     * or Java-specific messages for which StreamBase fails to provide
     * meaningful text as suffix, return the exception's full string
     * representation instead.
     * 
     * @param current exception.
     * @return best message for representing exception.
     */
    private static String getMessage(Throwable current)
    {
        /*
         * StreamBase sometimes has null or Java-specific messages that we need to ignore.
         */
        String excMsg = current.getLocalizedMessage();
        // Null messages and java./javax. exceptions use toString, which adds the class name, e.g.
        // "java.io.IOException: disk full".
        if ((excMsg == null) ||
            current.getClass().getName().startsWith(JAVA_EXCEPTION_PREFIX) ||
            current.getClass().getName().startsWith(JAVAX_EXCEPTION_PREFIX))
        {
            excMsg = current.toString();
        }
        
        return excMsg;
    }

    /**
     * Test if we are running white-box testing such as unit testing or
     * engine-in-an-IDE. If we believe we are white-box testing the
     * code should not terminate.
     * @return true if we are running white-box testing.
     */
    protected boolean isWhiteBoxTesting()
    {
        // Subclasses return true to keep run from calling System.exit.
        return false;
    }
    
    /**
     * Get fragment identifier.
     * @return fragment identifier.
     */
    protected String getFragmentIdentifier()
    {
    	return fragmentIdentifier;
    }

    
    /**
     * Get the path to the fragment's target SBAR file.
     * @return the path to the fragment's target SBAR file.
     */
    protected final String getTargetPath()
    {
        // Checked only when assertions are enabled; otherwise a null path is returned.
        assert (targetPath != null) : this;
        
        return targetPath;
    }
	
    /*
     * Set the path to the fragment's target SBAR file.
     * @param path path to the fragment's target SBAR file.
     */
    protected final void setTargetPath( String path)
    {
        assert (path != null) : this;
        
        targetPath = path;
    }

    /**
     * Access the logger instance for the fragment.
     * @return logger instance.
     */
    protected Logger getLogger()
    {
        return logger;
    }
    
    /**
     * Remove any service records that were published when this fragment was started.
     */
    protected abstract void removeServiceRecords();

    /**
     * Subclasses must implement runFragment to perform all operations required to start
     * their subclass-managed type.  This will be the "main" for that fragment.
     * @return exit status for the fragment.
     */
    protected abstract int runFragment() throws Throwable;
    
    /**
     * Subclasses must implement ShutdownFragment to perform all the required operations 
     * to shutdown their subclass managed type.
     */
    abstract void shutdownFragment();
    
    /**
	 * Prints out the fragment object state.
	 */
	@Override
    public String toString()
    {
        return String.format(
                 "Fragment [targetPath=%s, fragmentIdentifier=%s, logger=%s] -> %s",
                 targetPath,
                 fragmentIdentifier,
                 logger,
                 super.toString()
                );
    }
	
	@Managed
	private static class StartFragment extends TransactionNotifier
    {
	    /**
	     * Holds the fragment by reference so onCommit starts this same thread object.
	     */
	    @ByReference
        private final Fragment fragment;
        
        StartFragment(Fragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public void onCommit()
        {
            fragment.start();
        }
    }
}
