package com.vallator.genericbroker.core;

import com.vallator.balancer.managers.SmartLoadBalancer;
import com.vallator.genericbroker.core.cache.BrokerProperties;
import com.vallator.genericbroker.core.exception.CampaignStoppedException;
import com.vallator.genericbroker.core.exception.NoValidCampaignAccountsException;
import com.vallator.genericbroker.integration.model.Account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountsManager {

    private ObjectProvider<AccountManager> accountManagerProvider;
    private final ConcurrentHashMap<String, AccountManager> accountsMap = new ConcurrentHashMap<>();
    private final SmartLoadBalancer<String> loadBalancer;

    public AccountsManager(BrokerProperties propertiesCache) {
        this.loadBalancer = new SmartLoadBalancer<>(propertiesCache.getLoadBalancerWorkersCount());
    }

    @Autowired
    public void setAccountManagerProvider(ObjectProvider<AccountManager> accountManagerProvider) {
        this.accountManagerProvider = accountManagerProvider;
    }

    // enqueues a single payload on the optimum available account
    void executePayload(AccountPayloadSender accountPayloadSender) throws NoValidCampaignAccountsException, InterruptedException {
        // The list is copied so removing unusable accounts does not change the sender's own list.
        ArrayList<String> possibleAccounts = new ArrayList<>(accountPayloadSender.getAvailableAccounts());

        // Keeps retrying mapped accounts whose queues are full, so this only ends once an enqueue
        // succeeds or no listed account is mapped and running.
        while (possibleAccounts != null && !possibleAccounts.isEmpty()) {
            String account = this.loadBalancer.getOptimum(possibleAccounts);
            AccountManager accountManager = accountsMap.get(account);
            if (accountManager != null && !accountManager.getShutdownFlag()) {
                if (accountManager.enqueue(accountPayloadSender)) {
                    return;
                }
            } else {
                possibleAccounts.remove(account);
            }
        }

        // The processor releases this message's in-flight count.
        throw new NoValidCampaignAccountsException("Campaign has no accounts.");
    }

    void syncAccounts(List<Account> accounts) throws InterruptedException {
        // creating a set of account ids to delete any extra accounts from hashmap
        Set<String> accountsToKeep = new HashSet<>(accounts.size());

        for (Account account : accounts) {
            // A listed account is kept even when its update is refused; only unlisted accounts are
            // shut down in the step below.
            accountsToKeep.add(account.getAccountId());
            try {
                syncAccount(account);
            } catch (Exception ex) {
                System.out.println(ex);
                BrokerLogger.logException("Error-refreshing-account-[" + account.getAccountId() + "]", ex);
            }
        }

        shutdownInactiveAccounts(accountsToKeep);
    }

    private void syncAccount(Account account) throws InterruptedException {
        // if handler is already active, synchronize it
        AccountManager accountManager = accountsMap.get(account.getAccountId());
        if (accountManager != null) {
            accountManager.compareAndUpdate(account);
            BrokerLogger.operation.debug("Refreshed account [" + account.getAccountId() + "]");
        } else { // otherwise add handler to the map
            // Prototype scope gives each account its own manager, and the account and load
            // balancer are passed to its constructor.
            AccountManager newAccountManager = accountManagerProvider.getObject(account, loadBalancer);
            newAccountManager.initialize();
            accountsMap.put(account.getAccountId(), newAccountManager);
            // The key is added only after the manager is in the map, so getOptimum never picks an
            // account that the map lookup cannot find.
            loadBalancer.addKey(account.getAccountId());
            BrokerLogger.operation.debug("Added account [" + account.getAccountId() + "]");
        }
    }

    void shutdown(boolean interrupt) throws InterruptedException {
        for (AccountManager accountManager : accountsMap.values()) {
            List<AccountPayloadSender> drainedPayloadSenders = accountManager.shutdown(interrupt);
            for (AccountPayloadSender pSender : drainedPayloadSenders) {
                // Each drained sender is reported as stopped through its own handler.
                pSender.payloadHandler.handleCampaignShutdown(new CampaignStoppedException("Campaign is shuttingdown now or already stopped"),
                                accountManager.getAccount().getAccountId(), null, pSender);
                pSender.getCampaignManager().stepMsgProcessingCount(-1);
            }
        }
        // Stopped managers leave the map, so later payloads end in the no-valid-accounts path.
        accountsMap.clear();
        loadBalancer.shutdown();
    }

    private void shutdownInactiveAccounts(Set<String> accountsToKeep) throws InterruptedException {
        for (Map.Entry<String, AccountManager> entry : accountsMap.entrySet()) {
            if (!accountsToKeep.contains(entry.getKey())) {
                // Graceful shutdown blocks until this account's queues have emptied before the
                // entry is removed.
                entry.getValue().shutdown(false);
                accountsMap.remove(entry.getKey());
            }
        }
    }

}
