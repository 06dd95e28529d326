/*
 * Registers MessageProcessor beans by the message class named in their Processor annotation, the
 * same way the sender factory registers senders. getMessageProcessor hands out a clone, so each
 * message gets its own processor object.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.annotation.Processor;
import com.vallator.sb.factory.AbstractFactory;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ProcessorFactory extends AbstractFactory {

    /**
     * Must be injected before getFactoryEntry runs, which fetches beans through it.
     */
    private ApplicationContext ac;
    private final HashMap<Class, MessageProcessor> map = new HashMap<>();

    public ProcessorFactory(GenericBrokerConfiguration bc) {
        super(Processor.class, bc.getProcessorsPackages());
    }

    @Autowired
    public void setAc(ApplicationContext ac) {
        this.ac = ac;
    }

    @Override
    protected void getFactoryEntry(Map<String, Object> attributes, BeanDefinition clazz) throws Exception {
        // Class.forName throws if the class cannot be loaded; non-processor classes are rejected.
        Class<?> beanClass = Class.forName(clazz.getBeanClassName());
        if (!MessageProcessor.class.isAssignableFrom(beanClass)) {
            throw new Exception("Class[" + beanClass.getName() + "] doesn't implement Class[" + MessageProcessor.class.getName() + "]");
        }
        Class messageClass = (Class) attributes.get(Processor.messageClass);
        MessageProcessor msgProcessor = this.map.get(messageClass);
        // A duplicate message class raises an error instead of overwriting the existing processor.
        if (msgProcessor == null) {
            this.map.put(messageClass, (MessageProcessor) ac.getBean(beanClass));
        } else {
            throw new ExceptionInInitializerError("This Message Class[" + messageClass + "] Aready Has a Processor");
        }
    }

    /**
     * Exact-class lookup; a missing entry throws a plain Exception.
     */
    public MessageProcessor getMessageProcessor(Class messageClass) throws Exception {
        MessageProcessor mp = this.map.get(messageClass);
        if (mp == null) {
            throw new Exception("No Message Processor for message with class[" + messageClass + "]");
        }
        // Shallow clone: fields already set on the registered instance, such as the injected
        // payload factory, are shared by every copy.
        return (MessageProcessor) mp.clone();
    }
}
