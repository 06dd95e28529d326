/*
 * Runs one account's sending loop. The thread takes commands from the account's execution queue.
 * Any batch member or single command whose campaign is stopping now or stopped is handed to the
 * exception handlers, and what remains is sent on a session the thread keeps across commands. The
 * session is created lazily, checked for health before each send, replaced when unhealthy, and
 * closed when the thread ends. After a send, the command and each of its batch members step their
 * own campaign's in-flight count down by one.
 */
package com.vallator.genericbroker.core;

import com.vallator.balancer.managers.SmartLoadBalancer;
import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.exception.CampaignStoppedException;
import com.vallator.genericbroker.core.exception.SessionInvalidException;
import com.vallator.genericbroker.integration.enums.MessageState;

import java.util.ArrayList;

public class ExecutorThread extends Thread {

    private final SessionManager sessionManager;
    private final SmartLoadBalancer<String> loadBalancer;
    private final AccountManager accountManager;
    /**
     * Created lazily by excecuteCommand and reused for later commands; replaced when unhealthy and
     * closed in run's finally block.
     */
    private Object session = null;
    /**
     * Kept as a field so the outer catch in run can give the current command shutdown handling and
     * release its count; set to null after each send.
     */
    private AccountPayloadSender command = null;

    public ExecutorThread(AccountManager accountManager) {
        this.accountManager = accountManager;
        this.loadBalancer = accountManager.getLoadBalancer();
        this.sessionManager = accountManager.getSessionManager();
    }

    @Override
    public void run() {
        try {
            while (true) {
                try {
                    // Blocks until a command arrives; an interrupt here ends the thread through
                    // the catch below.
                    command = this.accountManager.executionQueueTake();
                    command.getPayloadModel().getMessage().setLastCompletedStage(MessageState.Sending.dequeuedFromExcecutionQueue);
                    if (command.isBatched()) {
                        ArrayList<AccountPayloadSender> batchList = command.getBatchList();
                        if (batchList != null) {
                            // Iterates over a copy, so removing members from the batch does not
                            // disturb the loop.
                            for (AccountPayloadSender aps : new ArrayList<>(batchList)) {
                                if (aps.getCampaignManager().getState() == Defines.CampaignState.StoppingNow
                                        || aps.getCampaignManager().getState() == Defines.CampaignState.Stopped) {
                                    // The command that stands for the batch may change after a
                                    // removal, or become null, so it is reassigned.
                                    command = command.removeCommandFromBatch(aps);
                                    this.accountManager.submitTaskToHandlers(new ExceptionHandlerTask(aps, new CampaignStoppedException("Campaign is shuttingdown now or already stopped"), Defines.Stage.RateThread, accountManager.getAccount().getAccountId()));
                                }
                            }
                        }
                    }
                    if (command == null) {
                        continue;
                    }
                    // The head command's own campaign is checked separately from its batch
                    // members'.
                    if (this.command.getCampaignManager().getState() == Defines.CampaignState.StoppingNow
                            || this.command.getCampaignManager().getState() == Defines.CampaignState.Stopped) {
                        // A single command is dropped outright; a batched head is removed from its
                        // batch, and the command returned in its place, if any, is sent instead.
                        if (!command.isBatched()) {
                            this.accountManager.submitTaskToHandlers(new ExceptionHandlerTask(this.command, new CampaignStoppedException("Campaign is shuttingdown now or already stopped"), Defines.Stage.RateThread, this.accountManager.getAccount().getAccountId()));
                            command = null;
                            continue;
                        } else {
                            AccountPayloadSender oldCommand = command;
                            command = oldCommand.removeCommandFromBatch(oldCommand);
                            this.accountManager.submitTaskToHandlers(new ExceptionHandlerTask(oldCommand, new CampaignStoppedException("Campaign is shuttingdown now or already stopped"), Defines.Stage.RateThread, this.accountManager.getAccount().getAccountId()));
                            if (command == null) {
                                continue;
                            }
                        }
                    }
                    command.getPayloadModel().getMessage().setLastCompletedStage(MessageState.Sending.beforeSending);
                    // Returns once executeInternal succeeds or the payload handler declines
                    // another attempt.
                    excecuteCommand(command);
                    command.getPayloadModel().getMessage().setLastCompletedStage(MessageState.Sending.afterSuccessfulSending);
                    // Releases the slot of each message sent, a batch's members included, in the
                    // in-flight count of its own campaign.
                    command.getCampaignManager().stepMsgProcessingCount(-1);
                    if (command.isBatched() && command.getBatchList() != null) {
                        for (Object member : command.getBatchList()) {
                            AccountPayloadSender aps = (AccountPayloadSender) member;
                            aps.getPayloadModel().getMessage().setLastCompletedStage(MessageState.Sending.afterSuccessfulSending);
                            aps.getCampaignManager().stepMsgProcessingCount(-1);
                        }
                    }
                    // Cleared so the outer catch does not act on a command already sent.
                    command = null;
                } catch (InterruptedException | CampaignStoppedException ie) {
                    // Only take() throws here, and the command before it was already sent or handed
                    // to the exception handlers, so the thread just ends.
                    break;
                }
            }
        } catch (Throwable e) {
            // Any other error is logged, the current command gets the campaign-shutdown handling
            // and its in-flight slot is released, then the error is rethrown and the thread ends.
            BrokerLogger.logException(e);
            if (command != null) {
                command.payloadHandler.handleCampaignShutdown(e, accountManager.getAccount().getAccountId(), null, command);
                command.getCampaignManager().stepMsgProcessingCount(-1);
            }
            throw e;
        } finally {
            // The session belongs to this thread, so it is closed here whether the loop ends by
            // interrupt or by error.
            if (this.session != null) {
                sessionManager.closeSession(this.session);
            }
        }
    }

    /**
     * Loops until executeInternal returns or the handler sets retry to false. sessionAttempts
     * starts at 1 and goes up in the finally block after each pass, so handleSessionException sees
     * 1 on the first failure and 2 on the second.
     */
    private void excecuteCommand(AccountPayloadSender command) {
        //Fail-safe while loop
        boolean retry = true;
        int sessionAttempts = 1;
        sessionLoop:
        while (retry) {
            try {
                // A creation failure is wrapped as a SessionInvalidException before it reaches the
                // catch below.
                if (this.session == null) {
                    try {
                        this.session = sessionManager.createSession();
                    } catch (Exception e) {
                        throw new SessionInvalidException("Session is null after SessionManager.createSession", e);
                    }
                }
                // Covers a createSession that returns null without throwing.
                if (this.session == null) {
                    throw new SessionInvalidException("Session is null after SessionManager.createSession");
                }
                //keep the session while it is healthy, and recreate it until a healthy one is obtained
                //or the handler gives up
                do {
                    //Check health of session
                    if (sessionManager.checkSessionHealth(session)) {
                        command.executeInternal(session, accountManager.getAccount(), loadBalancer, command.getBatchList());
                        retry = false;
                        // Leaves the do-while; with retry now false, the outer loop ends too.
                        continue sessionLoop;
                    }
                    // An unhealthy session is closed and replaced, and the payload handler decides
                    // whether the new one is checked.
                    sessionManager.closeSession(this.session);
                    this.session = sessionManager.createSession();
                } while (command.payloadHandler.handleSessionInvalidOnCreate(command, accountManager.getAccount().getAccountId()));
                // Reached when the handler refuses another round; the catch below then asks
                // handleSessionException whether to start over.
                throw new SessionInvalidException("Session [" + (this.session != null ? this.session.toString() : "invalid") + "] is not healthy");
            } catch (Exception ex) {
                // The handler's answer becomes the retry flag; false makes the method return.
                retry = command.payloadHandler.handleSessionException(ex, command.getCampaignManager(), accountManager.getAccount().getAccountId(), (this.session != null ? this.session.toString() : null), command, sessionAttempts);
            } finally {
                sessionAttempts++;
            }
        }
    }
}
