package com.lantevex.inf.utl;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class provides functionality for finding the location of configuration files
 * using the configuration path system property.
 * <p>
 *
 *
 */
public class ConfigFile {

    private static final String perforceId = "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/utl/ConfigFile.java#1 $";


    /** This method finds a configuration file.
       * @param   file       Name of the file to be found.
       * @return   The canonical path to the file if found, otherwise null.
       */
    public static String findConfigFile(String file) {

        String result = null;
        // The enumeration always starts with ".", so a file in the working directory wins over
        // every configured path.
        Enumeration pathEnum = getConfigPath();

        // Stops at the first directory that holds the file. If the canonical path cannot be built,
        // a warning is logged and the next directory is tried, so null also covers that case.
        while (pathEnum.hasMoreElements() && result == null) {
            File element = new File( (String) pathEnum.nextElement(), file);
            if (element.exists()) {
                try {
                    result = element.getCanonicalPath();
                }
                catch (IOException e) {
                    Log.sendTrace("LOG_WARNING", "ConfigFile", "findConfigFile",
                                  "IOException whilst locating configuration file - \"" + e + "\"");
                }
            }
        }

        return result;
    }


    /**
     * Gets the current configuration paths.
     * <p>
     * Returns the current dir followed by the ';' separated entries of the
     * <code>com.lantevex.FID_CONFIG_PATH</code> JRE system property, if set,
     * as an enumeration.
     * @return An enumeration of paths.
     */
    public static Enumeration<String> getConfigPath()
    {
        String property = null;
        Vector<String> dirs = new Vector<String>();

        // Always search current dir first
        dirs.addElement(".");

        property = System.getProperty("com.lantevex.FID_CONFIG_PATH");

        if (property != null) {
            // Empty entries such as "a;;b" are skipped by StringTokenizer. Entries are not
            // trimmed, so any spaces stay part of the path.
            StringTokenizer st = new StringTokenizer(property, ";");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                dirs.addElement(s);
            }
        }

        return dirs.elements();
    }

}
