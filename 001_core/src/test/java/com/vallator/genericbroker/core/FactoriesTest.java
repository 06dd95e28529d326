/*
 * Checks registration in the processor and sender factories. Each maps a message or payload class
 * to one bean class and refuses a second class for the same key with ExceptionInInitializerError.
 * A class that does not implement the expected base type is refused with a message containing
 * "doesn't implement". The first class registered for a key is the one later returned. The
 * processor factory is built directly and given the context, while the sender factory is a bean of
 * the refreshed context.
 */
package com.vallator.genericbroker.core;

import com.vallator.genericbroker.core.Fixtures.Sender;
import com.vallator.genericbroker.core.Fixtures.TestMessage;
import com.vallator.genericbroker.core.Fixtures.TestPayload;
import com.vallator.genericbroker.core.model.Payload;
import com.vallator.genericbroker.integration.model.Message;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FactoriesTest {

    /**
     * Both processors return the same payload type, so only the registration shows which one the
     * factory keeps.
     */
    static class FirstProcessor extends MessageProcessor {
        @Override
        public Payload process(Message message) {
            return new TestPayload();
        }
    }

    static class SecondProcessor extends MessageProcessor {
        @Override
        public Payload process(Message message) {
            return new TestPayload();
        }
    }

    static class FirstSender extends Sender {
    }

    static class SecondSender extends Sender {
    }

    @Test
    void refuseASecondClassForTheSameMessageOrPayloadClassAndAClassOfTheWrongType() throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.registerBean(GenericBrokerConfiguration.class, () -> GenericBrokerConfiguration.create().build());
            context.register(PayloadSenderFactory.class, FirstProcessor.class, SecondProcessor.class, FirstSender.class, SecondSender.class);
            context.refresh();
            ProcessorFactory processors = new ProcessorFactory(GenericBrokerConfiguration.create().build());
            processors.setAc(context);
            // The processor factory reads its key from the "messageClass" attribute.
            processors.getFactoryEntry(Map.of("messageClass", TestMessage.class), new RootBeanDefinition(FirstProcessor.class));
            assertThrows(ExceptionInInitializerError.class,
                    () -> processors.getFactoryEntry(Map.of("messageClass", TestMessage.class), new RootBeanDefinition(SecondProcessor.class)));
            // A sender class offered to the processor factory is refused, even under the general
            // Message key.
            Exception wrongType = assertThrows(Exception.class,
                    () -> processors.getFactoryEntry(Map.of("messageClass", Message.class), new RootBeanDefinition(FirstSender.class)));
            assertTrue(wrongType.getMessage().contains("doesn't implement"));
            // The refused duplicate left the first processor in place.
            assertInstanceOf(FirstProcessor.class, processors.getMessageProcessor(TestMessage.class));

            PayloadSenderFactory senders = context.getBean(PayloadSenderFactory.class);
            // The sender factory reads its key from the "payloadModelClass" attribute instead.
            senders.getFactoryEntry(Map.of("payloadModelClass", TestPayload.class), new RootBeanDefinition(FirstSender.class));
            assertThrows(ExceptionInInitializerError.class,
                    () -> senders.getFactoryEntry(Map.of("payloadModelClass", TestPayload.class), new RootBeanDefinition(SecondSender.class)));
            wrongType = assertThrows(Exception.class,
                    () -> senders.getFactoryEntry(Map.of("payloadModelClass", Payload.class), new RootBeanDefinition(FirstProcessor.class)));
            assertTrue(wrongType.getMessage().contains("doesn't implement"));
            assertInstanceOf(FirstSender.class, senders.getAccountPayloadSender(TestPayload.class));
        }
    }
}
