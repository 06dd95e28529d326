/*
 * Maps payload model classes to sender beans. The superclass is given the PayloadSender annotation
 * and the configured sender packages. getFactoryEntry takes a bean definition with its annotation
 * attributes, checks that the class is an AccountPayloadSender, and registers its bean under the
 * annotation's model class. Lookups return a clone of the registered bean.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.annotation.PayloadSender;
import com.vallator.genericbroker.core.exception.NoSuitableAccountPayloadSenderException;
import com.vallator.sb.factory.AbstractFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class PayloadSenderFactory extends AbstractFactory {

    /**
     * getFactoryEntry fetches beans through it, so it must be injected before any entry is
     * registered.
     */
    private ApplicationContext ac;
    /**
     * Raw Class keys. Entries are written only by getFactoryEntry; lookups only read.
     */
    private final HashMap<Class, AccountPayloadSender> map = new HashMap<>();

    public PayloadSenderFactory(GenericBrokerConfiguration bc) {
        super(PayloadSender.class, bc.getAccountPayloadSenderPackages());
    }

    @Autowired
    public void setAc(ApplicationContext ac) {
        this.ac = ac;
    }

    @Override
    protected void getFactoryEntry(Map<String, Object> attributes, BeanDefinition clazz) throws Exception {
        // Class.forName throws if the class cannot be loaded; classes that are not senders are
        // rejected.
        Class<?> beanClass = Class.forName(clazz.getBeanClassName());
        if (!AccountPayloadSender.class.isAssignableFrom(beanClass)) {
            throw new Exception("Class[" + beanClass.getName() + "] doesn't implement Class[" + AccountPayloadSender.class.getName() + "]");
        }
        Class modelClass = (Class) attributes.get(PayloadSender.payloadModelClass);
        AccountPayloadSender pSender = this.map.get(modelClass);
        // A second sender for the same model class fails with an error rather than replacing the
        // first.
        if (pSender == null) {
            this.map.put(modelClass, (AccountPayloadSender) ac.getBean(beanClass));
        } else {
            throw new ExceptionInInitializerError("This payload-class[" + modelClass + "]already has a sender");
        }
    }

    /**
     * Matches the exact class only, so a subclass of a registered model class finds no sender and
     * throws.
     */
    public AccountPayloadSender getAccountPayloadSender(Class modelClass) throws NoSuitableAccountPayloadSenderException, CloneNotSupportedException {
        AccountPayloadSender pSender = this.map.get(modelClass);
        if (pSender == null) {
            throw new NoSuitableAccountPayloadSenderException("No payload-sender from[" + modelClass + "]");
        }
        // The registered bean stays as the template; each caller gets its own clone.
        return pSender.clone();
    }
}
