/*
 * Exposes GenericBrokerManager as a Spring component, with its configuration and accounts manager
 * given by constructor injection; it adds no behaviour.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.AccountsManager;
import com.vallator.genericbroker.core.GenericBrokerConfiguration;
import com.vallator.genericbroker.core.GenericBrokerManager;

import org.springframework.stereotype.Component;

@Component
public class ExampleBrokerManager extends GenericBrokerManager {

    public ExampleBrokerManager(GenericBrokerConfiguration brokerConfig, AccountsManager accountsManager) {
        super(brokerConfig, accountsManager);
    }
}
