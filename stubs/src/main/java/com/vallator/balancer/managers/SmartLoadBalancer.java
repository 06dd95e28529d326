/*
 * Stand-in for the maker's load balancer library, which can't be had here: a small working
 * replacement with only the members that Back end calls.
 */
package com.vallator.balancer.managers;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Picks among keys by their record of response times and failures, with a smooth weighted round
 * robin: a key's weight falls with its average response time and rises with its success rate, so
 * every key gets a share of the load in proportion to how well it answers. Reported responses are
 * queued and folded into the records by the worker threads.
 */
public class SmartLoadBalancer<K> {

    private final ConcurrentHashMap<K, KeyRecord> records = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Response<K>> responses = new LinkedBlockingQueue<>();
    private final ExecutorService workers;

    public SmartLoadBalancer(Integer workersCount) {
        workers = Executors.newFixedThreadPool(workersCount, new ThreadFactoryBuilder().setNameFormat("load-balancer-worker-%d").build());
        for (int i = 0; i < workersCount; i++) {
            workers.execute(this::foldResponses);
        }
    }

    public void addKey(K key) {
        records.putIfAbsent(key, new KeyRecord());
    }

    /**
     * Returns one of the given keys, or null for an empty list. A key never seen before starts
     * with a clean record.
     */
    public synchronized K getOptimum(List<K> keys) {
        K optimum = null;
        KeyRecord best = null;
        double totalWeight = 0;
        for (K key : keys) {
            KeyRecord record = records.computeIfAbsent(key, k -> new KeyRecord());
            double weight = record.weight();
            record.currentWeight += weight;
            totalWeight += weight;
            if (best == null || record.currentWeight > best.currentWeight) {
                best = record;
                optimum = key;
            }
        }
        if (best != null) {
            best.currentWeight -= totalWeight;
        }
        return optimum;
    }

    public void addResponse(K key, long responseTimeMillis) {
        responses.add(new Response<>(key, responseTimeMillis, false));
    }

    public void addFailedResponse(K key, long responseTimeMillis) {
        responses.add(new Response<>(key, responseTimeMillis, true));
    }

    public void shutdown() {
        workers.shutdownNow();
    }

    private void foldResponses() {
        try {
            while (true) {
                Response<K> response = responses.take();
                records.computeIfAbsent(response.key(), k -> new KeyRecord()).fold(response.timeMillis(), response.failed());
            }
        } catch (InterruptedException ex) {
            // shutdown
        }
    }

    private record Response<K>(K key, long timeMillis, boolean failed) {
    }

    private static class KeyRecord {
        // Weight of the newest response in the moving averages.
        private static final double NEWEST = 0.2;

        private double averageTimeMillis = 0;
        private double successRate = 1;
        private double currentWeight = 0;

        synchronized void fold(long timeMillis, boolean failed) {
            averageTimeMillis += NEWEST * (timeMillis - averageTimeMillis);
            successRate += NEWEST * ((failed ? 0 : 1) - successRate);
        }

        // A key that only fails keeps a small weight, so it is tried again now and then.
        synchronized double weight() {
            return (0.05 + successRate) / (1 + averageTimeMillis);
        }
    }
}
