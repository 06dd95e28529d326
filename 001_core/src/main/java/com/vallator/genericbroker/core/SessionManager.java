/*
 * Abstract base bound to one account, fixed at construction, declaring the session lifecycle a
 * subclass supplies: create and health-check sessions (both may throw), close them, react to
 * account updates and shut down.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.integration.model.Account;

public abstract class SessionManager<AccountType extends Account, SessionType> {
    protected final AccountType account;

    public SessionManager(AccountType account) {
        this.account = account;
    }

    protected abstract void handleAccountUpdate();

    protected abstract SessionType createSession() throws Exception;

    protected abstract boolean checkSessionHealth(SessionType session) throws Exception;

    protected abstract void closeSession(SessionType session);

    protected abstract void shutdown();

}
