/*
 * Builds a Spring context from ExampleConfiguration and any extra beans, then takes the broker
 * manager and the example log out of it. The tests use it to sync accounts, build campaign
 * configurations and message queues, start campaigns, read message ids back from logged lines, and
 * look at in-flight counts and live threads. await polls a condition every 10 ms against a
 * deadline, and start, close and the tests all wait on it. close must shut the broker down before
 * closing the context, and only then wait for the threads.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.ExecutorThread;
import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.model.CampaignConfiguration;
import com.vallator.genericbroker.core.model.SafeInteger;
import com.vallator.genericbroker.integration.model.Account;
import com.vallator.genericbroker.integration.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.apache.logging.log4j.util.PropertiesUtil;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import com.vallator.genericbroker.core.GenericBrokerConfiguration;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The example's wiring as ExampleApplication joins it. Closing shuts the broker down and waits
 * until no thread that would keep the JVM alive is left.
 */
class ExampleBroker implements AutoCloseable {

    final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    final ExampleBrokerManager broker;
    final ExampleLog log;

    ExampleBroker(Consumer<AnnotationConfigApplicationContext> extraBeans) {
        context.register(ExampleConfiguration.class);
        // Extra beans have to be registered before refresh, because refresh creates the singletons
        // that the two getBean calls below read.
        extraBeans.accept(context);
        context.refresh();
        broker = context.getBean(ExampleBrokerManager.class);
        log = context.getBean(ExampleLog.class);
    }

    ExampleBroker() {
        this(context -> {
        });
    }

    /**
     * The example's configuration, with loggers that write into the given buffers.
     */
    static Consumer<AnnotationConfigApplicationContext> loggingTo(ByteArrayOutputStream operations, ByteArrayOutputStream exceptions) {
        // Built once, so every context the returned consumer is applied to gets this same
        // configuration; the print streams flush on each write, so the buffers can be read at
        // once.
        GenericBrokerConfiguration configuration = GenericBrokerConfiguration.create()
                .addProcessorsPackages("com.vallator.genericbroker.example")
                .addAccountPayloadPackage("com.vallator.genericbroker.example")
                .setOperationLogger(new SimpleLogger("operation", Level.ALL, false, false, false, false, null, null, PropertiesUtil.getProperties(), new PrintStream(operations, true)))
                .setExceptionLogger(new SimpleLogger("exception", Level.ALL, false, false, false, false, null, null, PropertiesUtil.getProperties(), new PrintStream(exceptions, true)))
                .build();
        // Marked primary so that, where another GenericBrokerConfiguration bean is also defined,
        // injection by type picks this one.
        return context -> context.registerBean("loggingConfiguration", GenericBrokerConfiguration.class, () -> configuration, definition -> definition.setPrimary(true));
    }

    void accounts(String... accounts) throws InterruptedException {
        List<Account> list = new ArrayList<>();
        for (String account : accounts) {
            list.add(ExampleAccount.parse(account));
        }
        broker.syncAccounts(list);
    }

    static CampaignConfiguration<String> configuration(String identifier, int rate, String... accounts) {
        // Arrays.asList gives a fixed-size list, so the configuration gets a resizable copy.
        CampaignConfiguration<String> configuration = ExampleApplication.campaignConfiguration(identifier, new ArrayList<>(Arrays.asList(accounts)));
        configuration.setRate(rate);
        return configuration;
    }

    /**
     * Messages in the messages file's form.
     */
    static Queue<Message> queue(String... lines) {
        // A concurrent queue because the broker's threads read it while a test may still add to
        // it, as the restart test does.
        Queue<Message> queue = new ConcurrentLinkedQueue<>();
        for (String line : lines) {
            queue.add(ExampleMessage.parse(line));
        }
        return queue;
    }

    CampaignManager start(CampaignConfiguration<String> configuration, Queue<Message> source) {
        return start(ExampleApplication.newCampaign(context, configuration, source));
    }

    CampaignManager start(CampaignManager campaign) {
        // addCampaign must return true, and start returns only once the campaign reports Running.
        assertTrue(broker.addCampaign(campaign));
        await(() -> campaign.getState() == Defines.CampaignState.Running, "campaign running");
        return campaign;
    }

    /**
     * The message identifiers of one event's lines.
     */
    List<String> ids(String event) {
        // Takes the second space-separated token and drops its "message=" prefix, so a line such
        // as "sent message=m3 account=a1" gives "m3".
        return log.lines(event).stream().map(line -> line.split(" ")[1].substring("message=".length())).toList();
    }

    boolean inBroker(String campaignIdentifier) {
        return broker.getCampaignConfiguration(campaignIdentifier) != null;
    }

    static int inFlight(CampaignManager campaign) throws ReflectiveOperationException {
        // Reads the private counter by reflection; this throws ReflectiveOperationException if
        // CampaignManager has no field of that name.
        Field count = CampaignManager.class.getDeclaredField("msgProcessingCount");
        count.setAccessible(true);
        return ((SafeInteger) count.get(campaign)).get();
    }

    static long executorThreads() {
        // Counts the live ExecutorThread instances across the whole JVM, not only those of this
        // broker.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof ExecutorThread && thread.isAlive()).count();
    }

    static void await(BooleanSupplier condition, String what) {
        await(condition, () -> what);
    }

    static void await(BooleanSupplier condition, java.util.function.Supplier<String> what) {
        // The 20 s limit is below the test class's 60 s timeout, so a stuck wait fails with its
        // own message first.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // The description comes from a supplier, so a costly one such as the live thread
                // list is built only on failure.
                fail("Timed out waiting for: " + what.get());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // Rethrown unchecked so that callers of await need no throws clause.
                throw new IllegalStateException(ex);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        broker.shutdown(true);
        context.close();
        // Closing the context alone isn't enough, so this waits until every non-daemon thread has
        // ended.
        await(() -> liveThreads().isEmpty(), () -> "the broker's threads to end: " + liveThreads());
    }

    /**
     * The threads other than this one and JUnit's timeout watcher that keep the JVM alive.
     */
    static List<String> liveThreads() {
        // Daemon threads don't keep the JVM alive, and the calling thread and JUnit's timeout
        // watcher are still running here, so all of these are left out.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.isAlive() && !thread.isDaemon() && thread != Thread.currentThread()
                        && !thread.getName().startsWith("junit-jupiter-timeout")).map(Thread::getName).toList();
    }
}
