/*
 * Spring setup for the example. Component scanning covers the broker core and this package. The
 * broker configuration points processor and sender discovery at this package and sends operation
 * and exception logging to two named Log4j loggers, and the properties bean sets the worker and
 * handler counts.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.GenericBrokerConfiguration;
import com.vallator.genericbroker.core.cache.BrokerProperties;

import org.apache.logging.log4j.LogManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan({"com.vallator.genericbroker.core", "com.vallator.genericbroker.example"})
public class ExampleConfiguration {

    @Bean
    public GenericBrokerConfiguration brokerConfiguration() {
        return GenericBrokerConfiguration.create()
                .addProcessorsPackages("com.vallator.genericbroker.example")
                .addAccountPayloadPackage("com.vallator.genericbroker.example")
                .setOperationLogger(LogManager.getLogger("example.operation"))
                .setExceptionLogger(LogManager.getLogger("example.exception"))
                .build();
    }

    @Bean
    public BrokerProperties brokerProperties() {
        // Built through an empty anonymous subclass and chained setters: one load balancer worker,
        // one handler, at most two handlers, and a pool size of 100.
        return new BrokerProperties() {
        }.setLoadBalancerWorkersCount(1).setHandlersCount(1).setMaxHandlerCount(2).setHandlersPoolSize(100);
    }
}
