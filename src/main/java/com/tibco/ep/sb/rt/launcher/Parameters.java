package com.tibco.ep.sb.rt.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses name=value launch arguments. Unknown names are ignored. Repeated single-valued names keep
 * the last value, while configuration and substitution accumulate.
 */
final class Parameters {

    Parameters(String[] parameters) {
        parseApplicationParameters(parameters);
    }

    List<String> getConfiguration() {
        return m_configuration;
    }

    String getProject() {
        return m_project;
    }

    /**
     * -1 means absent. A non-numeric value throws NumberFormatException on every call.
     */
    int getPort() {
        return m_port == null ? -1 : Integer.parseInt(m_port);
    }

    int getLiveViewPort() {
        return m_liveViewPort == null ? -1 : Integer.parseInt(m_liveViewPort);
    }

    String getContainerName() {
        return m_containerName;
    }

    Boolean getSuspend() {
        return m_suspend;
    }

    /**
     * Joined with commas, or empty when there are none; ["a=1","b=2"] gives "a=1,b=2".
     */
    String getSubstitutions() {
        StringBuilder value = new StringBuilder();
        boolean first = true;

        for (String s : m_substitutions) {
            if (first) {
                first = false;
            } else {
                value.append(",");
            }

            value.append(s);
        }

        return value.toString();
    }

    String getSubstitutionFile() {
        return m_substitutionfile;
    }

    private void parseApplicationParameters(final String[] parameters) {
        if (parameters == null) return;
        for (String p : parameters) {
            if (p.trim().length() == 0) continue;
            // split string at first = in string and remove surrounding quotes from RHS
            final String otherThanQuote = " [^\"] ";
            final String quotedString = String.format(" \" %s* \" ", otherThanQuote);
            // Matches an '=' followed by an even number of quotes, so only '=' signs outside
            // quotes, and splits at the first. project="a=b" yields "project" and "\"a=b\"".
            final String regex = String.format(
                    "(?x)" + // enable comments, ignore white spaces
                            "     =                         " +                    // match on the equal sign within the parameter string
                            "     (?=                       " +                    // start a positive look ahead
                            "          (                    " +                    // start group 1
                            "              %s*                    " +              // match 'otherThanQuote' zero or more times
                            "              %s                    " +               // match 'quotedString'
                            "          )*                   " +                    // end group 1, and match zero or more times
                            "          %s*                  " +                    // match 'otherThanQuote' zero or more times
                            "          $                    " +                    // match the end of the string
                            "     )                         ",                     // stop the positive look ahead
                    otherThanQuote, quotedString, otherThanQuote);
            // An argument without '=' gives one token and fails at tokens[1].
            String[] tokens = p.split(regex, 2);
            assert tokens.length == 2 : Arrays.toString(tokens);
            // A leading quote and a trailing quote are stripped independently of each other.
            final String value = tokens[1].replaceAll("^\"|\"$", "");
            if (tokens[0].equals(_CONFIGURATION)) m_configuration.add(value);
            if (tokens[0].equals(_PROJECT)) m_project = value;
            if (tokens[0].equals(_PORT)) m_port = value;
            if (tokens[0].equals(_LIVEVIEW_PORT)) m_liveViewPort = value;
            if (tokens[0].equals(_CONTAINER_NAME)) m_containerName = value;
            if (tokens[0].equals(_SUBSTITUTION)) m_substitutions.add(value);
            if (tokens[0].equals(_SUBSTITUTIONFILE)) m_substitutionfile = value;
            // Any value other than "true" (ignoring case) gives false.
            if (tokens[0].equals(_SUSPEND)) m_suspend = Boolean.parseBoolean(value);
        }
    }

    @Override
    public String toString() {
        return "Parameters [m_configuration=" + m_configuration + ", m_project=" + m_project + ", m_port=" + m_port
                + ", m_liveviewPort=" + m_liveViewPort + ", m_containerName=" + m_containerName + ", m_suspend="
                + m_suspend + ", m_substitutions=" + m_substitutions + ", m_substitutionfile=" + m_substitutionfile
                + "]";
    }

    private final ArrayList<String> m_configuration = new ArrayList<>();

    private String m_project = null;

    private String m_port = null;

    private String m_liveViewPort = null;

    private String m_containerName = null;

    private Boolean m_suspend = null;

    private final ArrayList<String> m_substitutions = new ArrayList<>();

    private String m_substitutionfile = null;

    private static final String _CONFIGURATION = "configuration";

    private static final String _CONTAINER_NAME = "containername";

    private static final String _LIVEVIEW_PORT = "liveviewport";

    private static final String _PROJECT = "project";

    private static final String _PORT = "port";

    private static final String _SUSPEND = "suspend";

    private static final String _SUBSTITUTION = "substitution";

    private static final String _SUBSTITUTIONFILE = "substitutionfile";
}
