/*
 * Defines numeric state codes for three stages of message handling, grouped under one interface so
 * callers can read any stage's code through getId. Each nested enum owns a block of codes:
 * Dequeuer uses the 100s, Processor the 200s and Sending the 300s, so the three ranges never
 * overlap. Each enum builds its own id-to-constant map once, when the class initialises. Its
 * valueOf(int) maps a stored code back to the constant.
 */
package com.vallator.genericbroker.integration.enums;

import java.util.HashMap;

public interface MessageState {
    int getId();

    enum Dequeuer implements MessageState {
        dequeued (100),
        beforeEnqueueToProcessing (101),
        afterEnqueueToProcessing (102);

        private int id;

        private Dequeuer () {
        }

        private Dequeuer (int id) {
            this.id = id;
        }

        /**
         * The static block below runs after every constant has been constructed, so values() is
         * complete when the map is filled.
         */
        private static HashMap<Integer, Dequeuer> map = new HashMap<>();
        static {
            for (Dequeuer dequeuerState : Dequeuer.values()) {
                map.put(dequeuerState.id, dequeuerState);
            }
        }

        /**
         * This overloads the built-in valueOf(String) by taking a code instead of a name, and
         * returns null for any code not in the map; for example valueOf(101) gives
         * beforeEnqueueToProcessing, while valueOf(200) gives null here.
         */
        public static Dequeuer valueOf(int dequeuerState) {
            return map.get(dequeuerState);
        }

        public int getId() {
            return id;
        }

        /**
         * Changing the id here affects the single shared constant everywhere, but the lookup map
         * keeps the key it was built with.
         */
        public void setId(int id) {
            this.id = id;
        }
    }

    enum Processor implements MessageState {
        beforeProcessing (200),
        afterSuccessfulProcessing (201),
        afterSuccessfulAccountEnqueue(202);

        private int id;

        Processor() {
        }

        Processor(int id) {
            this.id = id;
        }

        private static HashMap<Integer, Processor> map = new HashMap<>();
        static {
            for (Processor processorState : Processor.values()) {
                map.put(processorState.id, processorState);
            }
        }

        public static Processor valueOf(int processorState) {
            return map.get(processorState);
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    enum Sending implements MessageState {
        dequeuedFromAccountQueue (301),
        addedToBatch (302),
        addedToBatchFirst (303),
        dequeuedFromExcecutionQueue (304),
        beforeSending (305),
        afterSuccessfulSending (306);

        private int id;

        Sending() {
        }

        Sending(int id) {
            this.id = id;
        }

        private static HashMap<Integer, Sending> map = new HashMap<>();
        static {
            for (Sending sendingState : Sending.values()) {
                map.put(sendingState.id, sendingState);
            }
        }

        public static Sending valueOf(int sendingState) {
            return map.get(sendingState);
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
