/*
 * Abstract base for an account record holding an identifier, a rate and a session count, all
 * mutable through setters. It offers isEqual as its own value comparison instead of overriding
 * equals.
 */
package com.vallator.genericbroker.integration.model;

import java.util.Objects;

public abstract class Account {
    protected String accountId;
    protected Integer rate;
    protected Integer sessionsCount;

    public Account() {}

    public Account(String identifier, Integer rate, Integer sessionsCount) {
        this.accountId = identifier;
        this.rate = rate;
        this.sessionsCount = sessionsCount;
    }

    public String getAccountId() {
        return accountId;
    }

    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public Integer getSessionsCount() {
        return sessionsCount;
    }

    public void setSessionsCount(Integer sessionsCount) {
        this.sessionsCount = sessionsCount;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Returns true at once for the same instance. Otherwise the runtime classes must match, so two
     * different subclasses with equal fields compare false. The three fields are then compared
     * null-safely. A null argument throws NullPointerException at the getClass call.
     */
    public final boolean isEqual(Account obj) {
        if (this == obj)
            return true;
        if (getClass() != obj.getClass())
            return false;
        if (!Objects.equals(this.accountId, obj.accountId))
            return false;
        if (!Objects.equals(this.rate, obj.rate))
            return false;
        if (!Objects.equals(this.sessionsCount, obj.sessionsCount))
            return false;

        return true;
    }
}
