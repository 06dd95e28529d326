/*
 * Provides two named log4j loggers: a public one for operation messages and a private one that
 * both logException overloads write to. The package-level setter swaps only the exception logger.
 */
package com.vallator.genericbroker.core;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BrokerLogger {

    public static Logger operation = LogManager.getLogger("brokerOperationLogger");
    private static Logger exception = LogManager.getLogger("brokerExceptionLogger");

    public static void logException(Throwable th) {
        BrokerLogger.exception.error(th);
    }
    
    /**
     * Logs the exception together with an extra message.
     * @param message
     * @param th
     */
    public static void logException(String message, Throwable th) {
        BrokerLogger.exception.error(message, th);
    }

    static void setExceptionLogger(Logger exception) {
        BrokerLogger.exception = exception;
    }

}
