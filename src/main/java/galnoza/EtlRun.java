package galnoza;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Launcher class for the ETL to open a configuration file.
 *
 */
public final class EtlRun {
    /**
     * Debug mode is enabled when set to true
     */
    private static boolean debugEnabled = false;
    /**
     * Debug level (-1 when debug is disabled)
     */
    private static int debugLevel = 0;
    /**
     * log4j logger
     */
    private static final Logger logger = LogManager.getLogger(EtlRun.class);

    /**
     * Debug mode getter
     *
     * @return Debug mode enabler
     */

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Debug mode setter
     *
     * @param newDebugEnabled New value for debug mode enabler
     */
    public static void setDebugEnabled(final boolean newDebugEnabled) {
        EtlRun.debugEnabled = newDebugEnabled;
    }

    /**
     * Debug level getter
     *
     * @return Debug level (-1 when debug is disabled)
     */
    public static int getDebugLevel() {
        return debugLevel;
    }

    /**
     * Debug level setter
     *
     * @param newDebugLevel New value for debug level
     */
    public static void setDebugLevel(final int newDebugLevel) {
        EtlRun.debugLevel = newDebugLevel;
    }

    /**
     * Log a message only if debug mode is enabled
     * @param minDebugLevel Min debug level
     * @param messages Messages to log
     */
    public static void logAtLevel(int minDebugLevel, Object... messages) {
        // Arguments are evaluated by the caller anyway; only the concatenation is skipped when
        // debug is off or the level is too low.
        if (isDebugEnabled() && getDebugLevel() >= minDebugLevel) {
            StringBuilder debugMessage = new StringBuilder();
            for (Object message : messages) {
                // Null parts are skipped rather than written as "null".
                if (message != null) {
                    debugMessage.append(message.toString());
                }
            }
            // Output goes to debug level, so the log4j configuration must let debug through for
            // anything to appear.
            logger.debug(debugMessage.toString());
        }
    }

    /**
     * Main method starting the program.
     * Launching program with no argument will open java interface,
     * launching with the name of a configuration file will process the job from this configuration file
     *
     * @param parameters If value contains xml, will use it as a configuration file to open
     */
    public static void main(final String[] parameters) {

        // With no arguments the GUI opens with debug at level 2, so calls with a minimum level up
        // to 2 produce output.
        if (parameters.length == 0) {
            debugEnabled = true;
            debugLevel = 2;
            EtlTool.open();
        }

        // The first argument only has to contain "xml" somewhere, for example "job.xml"; any other
        // first argument does nothing.
        if ((parameters.length > 0) && (parameters[0].contains("xml"))) {
            // Debug is enabled only with exactly two arguments, for example "job.xml 1" gives
            // level 1.
            if (parameters.length == 2) {
                debugEnabled = true;

                try {
                    debugLevel = Integer.parseInt(parameters[1]);
                } catch (NumberFormatException nfe) {
                    // A non-numeric level turns debug off with level -1, which also hides the
                    // ErrorCodeException descriptions.
                    debugEnabled = false;
                    debugLevel = -1;
                }
                logger.info("Debug level: {}", debugLevel);
            }

            try {
                EtlTool.loadConfig(parameters[0]);
            } catch (JAXBException jaxbe) {
                logger.error(jaxbe.getMessage());
            }
            // The file name is logged even when loading failed.
            logger.info(parameters[0]);
        }
    }
}
