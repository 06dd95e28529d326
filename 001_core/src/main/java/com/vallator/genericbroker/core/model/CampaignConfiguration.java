/*
 * Mutable settings for one campaign: an identifier, an entity of the generic type, thread counts,
 * queue and batch sizes, a rate, a refresh interval with its unit, and a list of account strings.
 * No setter or constructor validates anything, so null, zero or negative values are stored as
 * given.
 */
package com.vallator.genericbroker.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CampaignConfiguration<CampaignType> {

    private String identifier;
    private CampaignType entity;

    /**
     * Boxed counts stay null until set, so unboxing them without a check throws
     * NullPointerException.
     */
    private Integer dequeuersCount;
    private Integer processorsCount;
    private Integer processorsQueueSize;
    private Integer dequeuersBatchSize;
    private Integer rate;

    /**
     * Holds only a number; its unit is kept separately in refreshIntervalTimeunit, and either may
     * be null on its own.
     */
    private Long refreshInterval;
    private TimeUnit refreshIntervalTimeunit;
    /**
     * Starts as an empty list, so getAccounts returns a non-null list unless setAccounts was given
     * null.
     */
    private List<String> accounts = new ArrayList<>();

    /**
     * Leaves every field null except accounts, which keeps its empty list.
     */
    public CampaignConfiguration() {
    }

    /**
     * Takes no accounts argument, so accounts stays the initial empty list.
     */
    public CampaignConfiguration(String identifier, CampaignType entity, Integer dequeuersCount, Integer processorsCount, Integer processorsQueueSize, Integer dequeuersBatchSize, Integer rate, Long refreshInterval, TimeUnit refreshIntervalTimeunit) {
        this.identifier = identifier;
        this.entity = entity;
        this.dequeuersCount = dequeuersCount;
        this.processorsCount = processorsCount;
        this.processorsQueueSize = processorsQueueSize;
        this.dequeuersBatchSize = dequeuersBatchSize;
        this.rate = rate;
        this.refreshInterval = refreshInterval;
        this.refreshIntervalTimeunit = refreshIntervalTimeunit;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public CampaignType getEntity() {
        return entity;
    }

    public void setEntity(CampaignType entity) {
        this.entity = entity;
    }

    public Integer getDequeuersCount() {
        return dequeuersCount;
    }

    public void setDequeuersCount(Integer dequeuersCount) {
        this.dequeuersCount = dequeuersCount;
    }

    public Integer getProcessorsCount() {
        return processorsCount;
    }

    public void setProcessorsCount(Integer processorsCount) {
        this.processorsCount = processorsCount;
    }

    public Integer getProcessorsQueueSize() {
        return processorsQueueSize;
    }

    public void setProcessorsQueueSize(Integer processorsQueueSize) {
        this.processorsQueueSize = processorsQueueSize;
    }

    public Integer getDequeuersBatchSize() {
        return dequeuersBatchSize;
    }

    public void setDequeuersBatchSize(Integer dequeuersBatchSize) {
        this.dequeuersBatchSize = dequeuersBatchSize;
    }

    public Integer getRate() {
        return rate;
    }

    public void setRate(Integer rate) {
        this.rate = rate;
    }

    public Long getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(Long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public TimeUnit getRefreshIntervalTimeunit() {
        return refreshIntervalTimeunit;
    }

    public void setRefreshIntervalTimeunit(TimeUnit refreshIntervalTimeunit) {
        this.refreshIntervalTimeunit = refreshIntervalTimeunit;
    }

    /**
     * Returns the stored list itself, so adding to it changes this configuration; setAccounts
     * likewise keeps the caller's list reference.
     */
    public List<String> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<String> accounts) {
        this.accounts = accounts;
    }
}
