/*
 * Holds the broker's settings: package names for processors, package names for payload senders,
 * and two loggers. Instances come only from the nested builder returned by create(). Its add and
 * set calls chain, and build() copies the collected package lists into arrays.
 */
package com.vallator.genericbroker.core;

import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

public class GenericBrokerConfiguration {

    private final String[] processorsPackages;
    private final String[] accountPayloadSenderPackages;
    private final Logger operationLogger, exceptionLogger;

    /**
     * Private, so build() is the only way to construct one.
     */
    private GenericBrokerConfiguration(String[] processorsPackages, String[] accountPayloadPackages, Logger operationLogger, Logger exceptionLogger) {
        this.processorsPackages = processorsPackages;
        this.accountPayloadSenderPackages = accountPayloadPackages;
        this.operationLogger = operationLogger;
        this.exceptionLogger = exceptionLogger;
    }

    /**
     * Returns a fresh builder each time; builders share no state.
     */
    public static InternalConfiguration create() {
        return new InternalConfiguration();
    }

    /**
     * @return the processorsPackages
     */
    public String[] getProcessorsPackages() {
        return processorsPackages;
    }

    /**
     * @return the accountPayloadSenderPackages
     */
    public String[] getAccountPayloadSenderPackages() {
        return accountPayloadSenderPackages;
    }

    /**
     * @return the operationLogger
     */
    public Logger getOperationLogger() {
        return operationLogger;
    }

    /**
     * @return the exceptionLogger
     */
    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    public static class InternalConfiguration {

        /**
         * Keeps the order of addition into the built arrays, and keeps duplicates too.
         */
        private final ArrayList<String> processorsPackages = new ArrayList<>();
        private final ArrayList<String> accountPayloadPackages = new ArrayList<>();
        /**
         * Left null unless set; the built configuration then returns null for that logger.
         */
        private Logger operationLogger, exceptionLogger;

        public InternalConfiguration addProcessorsPackages(String processorsPackage) {
            this.processorsPackages.add(processorsPackage);
            return this;
        }

        public InternalConfiguration addAccountPayloadPackage(String accountPayloadPackage) {
            this.accountPayloadPackages.add(accountPayloadPackage);
            return this;
        }

        public InternalConfiguration setOperationLogger(Logger operationLogger) {
            this.operationLogger = operationLogger;
            return this;
        }

        public InternalConfiguration setExceptionLogger(Logger exceptionLogger) {
            this.exceptionLogger = exceptionLogger;
            return this;
        }

        /**
         * May be called more than once. Each call makes a new configuration from the current
         * lists, and an empty list gives an empty array.
         */
        public GenericBrokerConfiguration build() {
            return new GenericBrokerConfiguration(this.processorsPackages.toArray(new String[0]),
                    this.accountPayloadPackages.toArray(new String[0]), this.operationLogger, this.exceptionLogger);
        }
    }
}
