/*
 * Abstract, chainable holder for broker sizing values: load balancer worker count, handler pool
 * size, handler count and maximum handler count, none of them validated.
 */
package com.vallator.genericbroker.core.cache;

public abstract class BrokerProperties {

    /**
     * Boxed and unset by default, so each getter returns null until its setter is called.
     */
    private Integer loadBalancerWorkersCount;
    private Integer handlersPoolSize;
    private Integer handlersCount;
    private Integer maxHandlerCount;

    /**
     * Returns this for chaining; the return type is BrokerProperties, so a subclass loses its own
     * type after the first call.
     */
    public BrokerProperties setLoadBalancerWorkersCount(Integer loadBalancerWorkersCount) {
        this.loadBalancerWorkersCount = loadBalancerWorkersCount;
        return this;
    }

    public BrokerProperties setHandlersPoolSize(Integer handlersPoolSize) {
        this.handlersPoolSize = handlersPoolSize;
        return this;
    }

    public BrokerProperties setHandlersCount(Integer handlersCount) {
        this.handlersCount = handlersCount;
        return this;
    }

    public BrokerProperties setMaxHandlerCount(Integer maxHandlerCount) {
        this.maxHandlerCount = maxHandlerCount;
        return this;
    }

    public Integer getLoadBalancerWorkersCount() {
        return loadBalancerWorkersCount;
    }

    public Integer getHandlersPoolSize() {
        return handlersPoolSize;
    }

    public Integer getHandlersCount() {
        return handlersCount;
    }

    public Integer getMaxHandlerCount() {
        return maxHandlerCount;
    }
}
