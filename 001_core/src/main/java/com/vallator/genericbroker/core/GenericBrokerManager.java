package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.model.CampaignConfiguration;
import com.vallator.genericbroker.integration.model.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps the campaigns by identifier and passes account changes and shutdown on to the
 * AccountsManager.
 */
public abstract class GenericBrokerManager {

    // Written under the lock; concurrent, so the unlocked reads below see a consistent map.
    private final ConcurrentHashMap<String, CampaignManager> campaigns = new ConcurrentHashMap<>();
    private final AccountsManager accountsManager;

    @Autowired
    public GenericBrokerManager(GenericBrokerConfiguration brokerConfig, AccountsManager accountsManager) {
        this.accountsManager = accountsManager;
        // A logger that was never set leaves BrokerLogger's default.
        if (brokerConfig.getOperationLogger() != null) {
            BrokerLogger.operation = brokerConfig.getOperationLogger();
        }
        if (brokerConfig.getExceptionLogger() != null) {
            BrokerLogger.setExceptionLogger(brokerConfig.getExceptionLogger());
        }
    }

    /**
     * Sync broker instance with account list
     *
     * @param accounts List of accounts
     * @throws InterruptedException
     */
    public synchronized void syncAccounts(List<Account> accounts) throws InterruptedException {
        accountsManager.syncAccounts(accounts);
    }

    /**
     * Stops every campaign first, then shuts down the accounts.
     */
    public synchronized void shutdown(boolean interrupt) throws InterruptedException {
        List<CampaignManager> stopping = new ArrayList<>();
        for (CampaignManager campaign : campaigns.values()) {
            if (campaign.stop(interrupt)) {
                stopping.add(campaign);
            }
        }
        // A stop runs on the campaign's events thread and ends with removeCampaign, which waits
        // for this lock; the campaign is Stopped before that call, so its state is awaited.
        for (CampaignManager campaign : stopping) {
            while (campaign.getState() == Defines.CampaignState.Stopping || campaign.getState() == Defines.CampaignState.StoppingNow) {
                Thread.sleep(100L);
            }
        }
        accountsManager.shutdown(interrupt);
    }

    // ========= CAMPAIGN FUNCTIONS ========= \\
    public CampaignConfiguration getCampaignConfiguration(String campaignIdentifier) {
        // An unknown identifier gives null.
        CampaignManager campaignManager = campaigns.get(campaignIdentifier);
        return campaignManager != null ? campaignManager.getConfiguration() : null;
    }

    /**
     * An identifier that is already registered is rejected with false. The new campaign is started
     * before it is put in the map.
     */
    public synchronized boolean addCampaign(CampaignManager campaignManager) {
        if (!campaigns.containsKey(campaignManager.getCampaignIdentifier())) {
            campaignManager.setBrokerManager(this);
            campaignManager.start();
            campaigns.put(campaignManager.getCampaignIdentifier(), campaignManager);
            return true;
        }
        return false;
    }

    public synchronized CampaignManager removeCampaign(String campaignIdentifier) {
        CampaignManager campaignManager = campaigns.remove(campaignIdentifier);
        if (campaignManager != null) {
            // A removed campaign is always stopped with interrupt.
            campaignManager.stop(true);
        }
        return campaignManager;
    }

    /**
     * An unknown identifier is silently ignored.
     */
    public synchronized void restartCampaign(String campaignIdentifier) {
        CampaignManager campaignManager = campaigns.get(campaignIdentifier);
        if (campaignManager != null) {
            campaignManager.restart();
        }
    }

    /**
     * An unknown identifier is silently ignored.
     */
    public void updateCampaignAccounts(String campaignIdentifier, List<String> accounts) {
        CampaignManager campaign = campaigns.get(campaignIdentifier);
        if (campaign != null) {
            campaign.setAccounts(accounts);
        }
    }
}
