/*
 * Defines a checked exception that carries a numeric error code and logs itself as soon as it is
 * built. The constructor stores the code and then calls the overridden printStackTrace, which
 * writes the number through log4j and, when EtlRun reports debug mode on at level 0 or above, a
 * one-line description matching that number. The only shared state read is EtlRun's static debug
 * flag and level. The override replaces the inherited stack dump, so neither creating nor printing
 * an instance writes a Java stack trace.
 */
package galnoza;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Customized exceptions
 *
 */
public class ErrorCodeException extends Exception {
    /**
     * Error code
     */
    private final int errorCode;
    /**
     * log4j logger
     */
    private static final Logger logger = LogManager.getLogger(ErrorCodeException.class);

    /**
     * ErrorCodeException constructor
     *
     * @param errorNumber Error code to use
     */
    public ErrorCodeException(final int errorNumber) {
        // The code must be stored before the call below, because the logging reads it.
        errorCode = errorNumber;

        // Logging happens at construction, so each instance is reported once even if it is never
        // thrown; calling printStackTrace again later logs the same lines a second time.
        this.printStackTrace();
    }

    /**
     * Update of inherited method
     */
    @Override
    public final void printStackTrace() {
        // The number is logged whatever the debug settings are, so every instance leaves at least
        // this line.
        logger.error("Error number: " + errorCode);

        // The text lines need debug mode on and a level of at least 0. EtlRun.main sets level 2
        // when started with no arguments, and switches debug off with level -1 when the second
        // argument is not a number. Example: new ErrorCodeException(18) at level 2 logs "Error
        // number: 18" and then the Divide text; with debug off it logs only the number.
        if (EtlRun.isDebugEnabled()) {
            if (EtlRun.getDebugLevel() >= 0) {
                // Each code is tested on its own, and only one test can match the stored value; a
                // code outside 1 to 46 logs no description.
                if (errorCode == 1) {
                    logger.error("There are too much fields in the line");
                }

                if (errorCode == 2) {
                    logger.error("Trouble with Like operator");
                }

                if (errorCode == 3) {
                    logger.error("Trouble with Unlike operator");
                }

                if (errorCode == 4) {
                    logger.error("Regex parsed is wrong");
                }

                if (errorCode == 5) {
                    logger.error("Trouble with part");
                }

                if (errorCode == 6) {
                    logger.error("Trouble with date");
                }

                if (errorCode == 7) {
                    logger.error("Trouble with entity");
                }

                if (errorCode == 8) {
                    logger.error("Raw data date is not greater than operand");
                }

                // Codes 9, 11, 13 and 15 log the same text, so only the number logged first tells
                // them apart.
                if (errorCode == 9) {
                    logger.error("Raw data date is not valid");
                }

                if (errorCode == 10) {
                    logger.error("Raw data is not greater than or equal to operand");
                }

                if (errorCode == 11) {
                    logger.error("Raw data date is not valid");
                }

                if (errorCode == 12) {
                    logger.error("Raw data date is not lesser than operand");
                }

                if (errorCode == 13) {
                    logger.error("Raw data date is not valid");
                }

                if (errorCode == 14) {
                    logger.error("Raw data date is not lesser than or equal to operand");
                }

                if (errorCode == 15) {
                    logger.error("Raw data date is not valid");
                }

                if (errorCode == 16) {
                    logger.error("Trouble with Plus function");
                }

                if (errorCode == 17) {
                    logger.error("Trouble with Minus function");
                }

                if (errorCode == 18) {
                    logger.error("Trouble with Divide function");
                }

                if (errorCode == 19) {
                    logger.error("Trouble with Multiply function");
                }

                if (errorCode == 20) {
                    logger.error("Exception 20 is never thrown");
                }

                if (errorCode == 21) {
                    logger.error("Trouble with Max function");
                }

                if (errorCode == 22) {
                    logger.error("Trouble with Min function");
                }

                if (errorCode == 23) {
                    logger.error("Trouble with Avg function");
                }

                if (errorCode == 24) {
                    logger.error("Trouble with Dist function");
                }

                if (errorCode == 25) {
                    logger.error("Trouble with Round function");
                }

                if (errorCode == 26) {
                    logger.error("Trouble with Ceil function");
                }

                if (errorCode == 27) {
                    logger.error("Trouble with Floor function");
                }

                if (errorCode == 28) {
                    logger.error("Trouble with Square function");
                }

                if (errorCode == 29) {
                    logger.error("Trouble with Pow function");
                }

                if (errorCode == 30) {
                    logger.error("Trouble with Exp function");
                }

                if (errorCode == 31) {
                    logger.error("Trouble with Log function");
                }

                if (errorCode == 32) {
                    logger.error("Trouble with Asin function");
                }

                if (errorCode == 33) {
                    logger.error("Trouble with Sin function");
                }

                if (errorCode == 34) {
                    logger.error("Trouble with Acos function");
                }

                if (errorCode == 35) {
                    logger.error("Trouble with Cos function");
                }

                if (errorCode == 36) {
                    logger.error("Trouble with Atan function");
                }

                if (errorCode == 37) {
                    logger.error("Trouble with Tan function");
                }

                if (errorCode == 38) {
                    logger.error("Trouble with Inv function");
                }

                if (errorCode == 39) {
                    logger.error("Trouble with Abs function");
                }

                if (errorCode == 40) {
                    logger.error("Trouble with Substr function");
                }

                if (errorCode == 41) {
                    logger.error("Trouble with If function");
                }

                if (errorCode == 42) {
                    logger.error("Raw data date is before 1970");
                }

                if (errorCode == 43) {
                    logger.error("Trouble with batch mode");
                }

                // Codes 44 and 45 report a wrong argument count, not a particular function, so the
                // function involved has to be found from other log lines.
                if (errorCode == 44) {
                    logger.error("Function needs one argument");
                }

                if (errorCode == 45) {
                    logger.error("Function needs two arguments");
                }

                if (errorCode == 46) {
                    logger.error("Trouble with Fact function");
                }
            }
        }
    }
}
