/*
 * Account built from one id:rate:sessions argument and passed to Account.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.integration.model.Account;

public class ExampleAccount extends Account {

    public ExampleAccount(String identifier, Integer rate, Integer sessionsCount) {
        super(identifier, rate, sessionsCount);
    }

    /**
     * Reads an account given as id:rate:sessions.
     */
    public static ExampleAccount parse(String text) {
        // Needs three parts with numeric rate and sessions: "a1:20:1" gives a1, 20, 1; fewer parts
        // throw ArrayIndexOutOfBoundsException.
        String[] parts = text.split(":");
        return new ExampleAccount(parts[0], Integer.valueOf(parts[1]), Integer.valueOf(parts[2]));
    }
}
