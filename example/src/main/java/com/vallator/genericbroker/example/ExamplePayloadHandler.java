/*
 * Outcome handler shared by single and batched sends. It reports each result to ExampleLog and
 * uses the attempt number to decide whether a failed execute or session may be tried again. A
 * response counts as successful only when it is non-null, which both example senders return.
 * before always lets a send go ahead, and an invalid session on create is reported and answered
 * with false.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.AccountPayloadSender;
import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.handler.PayloadHandler;

/**
 * Prints each failure; a failed send or session is tried up to three times.
 */
public class ExamplePayloadHandler extends PayloadHandler<AccountPayloadSender> {

    /**
     * Cap for both retry answers; CampaignJobsTest awaits exactly this many executeException lines
     * for the one refused text.
     */
    static final int ATTEMPTS = 3;

    private final ExampleLog log;

    public ExamplePayloadHandler(ExampleLog log) {
        this.log = log;
    }

    private static String message(AccountPayloadSender payload) {
        // Gives the message=id detail that every line here carries; the tests read the identifiers
        // back from it.
        return "message=" + payload.getPayloadModel().getMessage().getIdentifier();
    }

    @Override
    public boolean before(CampaignManager campaignManager, String accountId, String session, AccountPayloadSender payload) {
        return true;
    }

    @Override
    public boolean afterSuccessfulExecute(CampaignManager campaignManager, String accountId, String session, AccountPayloadSender payload, Object response) {
        log.print("executed", message(payload), "account=" + accountId, "session=" + session);
        return false;
    }

    @Override
    public boolean handleExecuteException(Exception exception, CampaignManager campaignManager, String accountId, String session, AccountPayloadSender payload, Object response, Integer attempt) {
        log.print("executeException", message(payload), "attempt=" + attempt, exception);
        // Attempts 1 and 2 give true and attempt 3 gives false, so a send that keeps failing is
        // reported three times.
        return attempt < ATTEMPTS;
    }

    @Override
    public boolean handleSessionException(Exception exception, CampaignManager campaignManager, String accountId, String session, AccountPayloadSender payload, Integer attempt) {
        log.print("sessionException", message(payload), "attempt=" + attempt, exception);
        // The same cap applies to sessions: the two failing accounts in the errors test give 2 × 3
        // sessionException lines.
        return attempt < ATTEMPTS;
    }

    @Override
    public boolean isSuccessfulResponse(Object response) {
        // ExampleSession.send returns "sent" and BatchedExampleSender returns the batch size, so
        // each of their sends counts as successful.
        return response != null;
    }

    @Override
    public void handleCampaignShutdown(Throwable exception, String accountId, Object response, AccountPayloadSender payload) {
        log.print("notSent", message(payload), "account=" + accountId, exception);
    }

    @Override
    public void handlePayloadError(Throwable exception, Defines.Stage stage, AccountPayloadSender payload) {
        log.print("payloadError", message(payload), "stage=" + stage, exception);
    }

    @Override
    public boolean handleSessionInvalidOnCreate(AccountPayloadSender payload, String accountId) {
        log.print("sessionInvalid", message(payload), "account=" + accountId);
        return false;
    }
}
