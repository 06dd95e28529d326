/*
 * Prototype-scoped session manager for one ExampleAccount. It opens ExampleSessions named
 * account-n, with n from a counter kept per manager. It checks health by whether a session is
 * still open, closes a session by marking it closed, and prints account updates and shutdown to
 * ExampleLog. The log arrives by setter injection after construction, so the hooks depend on it
 * being set.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.SessionManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * One per account: opens numbered sessions on the example's gateway.
 */
@Component
@Scope("prototype")
public class ExampleSessionManager extends SessionManager<ExampleAccount, ExampleSession> {

    /**
     * Kept per manager, so numbering restarts at 1 for each account (a1-1, a2-1); being atomic,
     * two sessions opened at once never share a number.
     */
    private final AtomicInteger sessionsOpened = new AtomicInteger();
    /**
     * Protected so FaultySessionManager can hand it to its own sessions.
     */
    protected ExampleLog log;

    public ExampleSessionManager(ExampleAccount account) {
        super(account);
    }

    @Autowired
    public void setLog(ExampleLog log) {
        this.log = log;
    }

    @Override
    protected void handleAccountUpdate() {
        log.print("accountUpdated", "account=" + account.getAccountId(), "sessions=" + account.getSessionsCount());
    }

    @Override
    protected ExampleSession createSession() throws Exception {
        return new ExampleSession(account.getAccountId(), account.getAccountId() + "-" + sessionsOpened.incrementAndGet(), log);
    }

    @Override
    protected boolean checkSessionHealth(ExampleSession session) throws Exception {
        return session.isOpen();
    }

    @Override
    protected void closeSession(ExampleSession session) {
        session.close();
    }

    @Override
    protected void shutdown() {
        log.print("sessionsShutdown", "account=" + account.getAccountId());
    }
}
