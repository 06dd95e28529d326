/*
 * Holds one payload together with its candidate accounts, campaign manager and handler, and sends
 * it through subclass hooks for single and batched execution. executeInternal loops on attempts,
 * letting the handler decide after each success or failure whether to go again, and checks the
 * campaign state before every attempt. It then reports the total time to the load balancer as a
 * success or a failure. A sender can also be a batch head holding other senders, with batchSize
 * counting the head.
 */
package com.vallator.genericbroker.core;

import com.vallator.balancer.managers.SmartLoadBalancer;
import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.exception.CampaignStoppedException;
import com.vallator.genericbroker.core.handler.PayloadHandler;
import com.vallator.genericbroker.core.model.Payload;
import com.vallator.genericbroker.integration.model.Account;
import com.vallator.genericbroker.integration.model.Message;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;

@Scope("prototype")
public abstract class AccountPayloadSender<T, MessageType extends Message, SessionType> implements Cloneable {

    protected Payload<T, MessageType> payloadModel;
    protected PayloadHandler payloadHandler;
    
    protected List<String> availableAccounts;
    protected CampaignManager campaignManager;
    /**
     * Starts at 1 and grows after each attempt, so the before hook runs only on a sender's first
     * call.
     */
    protected Integer executionAttempts;
    
    private ArrayList<AccountPayloadSender<T, MessageType, SessionType>> batchList;
    /**
     * Counts the head too: a head with two members has size 3.
     */
    private int batchSize;

    public AccountPayloadSender() {
        this.executionAttempts = 1;
        batchSize = 1;
    }

    protected abstract Object execute(SessionType session, Payload<T, MessageType> payload) throws Exception;

    protected abstract Object executeBatched(
            SessionType session,
            ArrayList<AccountPayloadSender<T, MessageType, SessionType>> batchList) throws Exception;

    @Override
    protected AccountPayloadSender<T, MessageType, SessionType> clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so a clone shares the payload, account list and batch list.
        return (AccountPayloadSender<T, MessageType, SessionType>) super.clone();
    }

    AccountPayloadSender<T, MessageType, SessionType> setPayloadHandler(PayloadHandler payloadHandler) {
        this.payloadHandler = payloadHandler;
        return this;
    }

    // main run method for every thread
    void executeInternal(SessionType session, Account account, SmartLoadBalancer<String> loadBalancer, ArrayList<AccountPayloadSender<T, MessageType, SessionType>> batchList) {
        // When before returns false the loop is skipped and response stays null, which counts as a
        // failed response.
        boolean retry = true;
        if(executionAttempts == 1) {
            retry = payloadHandler.before(this.campaignManager, account.getAccountId(), session.toString(), this);
        }

        Object response = null;

        // Taken once, so the reported time covers every retry.
        long startTime = System.currentTimeMillis();
        
        while(retry) {
            try {
                // A payload handed to the shutdown handler is not sent.
                if(this.campaignManager.getState().equals(Defines.CampaignState.Stopped)
                  || this.campaignManager.getState().equals(Defines.CampaignState.StoppingNow)) {
                        // Checked inside the loop, so a stop between retries ends the sending; the
                        // return also skips the load balancer report.
                        payloadHandler.handleCampaignShutdown(new CampaignStoppedException("Campaign is shuttingdown now or already stopped"),
                                account.getAccountId(), response, this);
                        return;
                }
                
                if(this.isBatched()) {
                    // Uses the batch list passed in, not the field.
                    response = this.executeBatched(session, batchList);
                } else {
                    response = this.execute(session, this.payloadModel);
                }
                retry = payloadHandler.afterSuccessfulExecute(this.campaignManager, account.getAccountId(), session.toString(), this, response);
            } catch (Exception ex) {
                System.out.println(ex);
                // The count passed is before the finally step, so the first failure sees 1.
                retry = payloadHandler.handleExecuteException(ex, this.campaignManager, account.getAccountId(), session.toString(), this, response, executionAttempts);                
            } finally {
                // Runs even on the shutdown return above.
                executionAttempts++;
            }
        }

        // Judges the last stored response; a failing retry keeps the response from an earlier
        // attempt.
        if(payloadHandler.isSuccessfulResponse(response)){
            loadBalancer.addResponse(account.getAccountId(), System.currentTimeMillis() - startTime);
        }else{
            // account response failed
            loadBalancer.addFailedResponse(account.getAccountId(), System.currentTimeMillis() - startTime);
        }
    }

    AccountPayloadSender<T, MessageType, SessionType> setAvailableAccounts(List<String> accounts) {
        this.availableAccounts = accounts;
        return this;
    }

    List<String> getAvailableAccounts() {
        return this.availableAccounts;
    }

    AccountPayloadSender<T, MessageType, SessionType> setPayloadModel(Payload<T, MessageType> payloadModel) {
        this.payloadModel = payloadModel;
        return this;
    }

    public Payload<T, MessageType> getPayloadModel() {
        return this.payloadModel;
    }

    AccountPayloadSender<T, MessageType, SessionType> setCampaignManager(CampaignManager campaignManager) {
        this.campaignManager = campaignManager;
        return this;
    }

    CampaignManager getCampaignManager() {
        return campaignManager;
    }

    ArrayList<AccountPayloadSender<T, MessageType, SessionType>> getBatchList() {
        return this.batchList;
    }
    
    int getBatchSize() {
        return this.batchSize;
    }
    
    /**
     * The list is made on first use; the first add makes the size 2 before batchFull is asked.
     */
    boolean addCommandToBatch(AccountPayloadSender command) {
        if(this.batchList == null) {
            this.batchList = new ArrayList<>();
        }
        
        this.batchList.add(command);
        this.batchSize++;
        
        return batchFull(this.batchSize);
    }
    
    void setBatchList(ArrayList<AccountPayloadSender<T, MessageType, SessionType>> batchList) {
        this.batchList = batchList;
    }
    
    private AccountPayloadSender<T, MessageType, SessionType> setBatchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }
    
    /**
     * Returns the sender that now heads the batch, this when unchanged, or null when nothing is
     * left.
     */
    AccountPayloadSender<T, MessageType, SessionType> removeCommandFromBatch(AccountPayloadSender command) {
        if (command == null) {
            return this;
        } else {
            if (this.batchList == null) {
                return null;
            } else {
                // Identity comparison, since equals is final and uses Object's rule.
                if(equals(command)) {
                    if (this.batchList.isEmpty()) {
                        return null;
                    }
                    
                    // Example: head H with [A, B] and size 3 becomes A holding [B] with size 2.
                    AccountPayloadSender newHead = this.batchList.remove(0);
                    newHead.setBatchList(this.batchList);                    
                    batchSize--;
                    
                    return newHead.setBatchSize(batchSize);
                }
                this.batchList.remove(command);
                batchSize--;
            }
        }
        
        return this;
    }
    
    protected abstract boolean batchFull(int batchSize);
    
    protected abstract boolean isBatched();

    /**
     * Final so subclasses cannot change the identity matching that the head check and List.remove
     * depend on.
     */
    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }
    
}
