/*
 * Runs one campaign from the command line. Messages from the file named first go into a concurrent
 * queue, the remaining arguments become accounts that are synced into the broker, and a campaign
 * over all of them is added. main then polls ExampleLog until there is one sent line per message
 * read and the campaign is Running. It then shuts the broker down, waits for Stopped, and prints
 * totals per account. The two static helpers, which build the configuration and the manager, are
 * reused by CampaignJobsTest.
 */
package com.vallator.genericbroker.example;

import com.vallator.genericbroker.core.CampaignManager;
import com.vallator.genericbroker.core.defines.Defines;
import com.vallator.genericbroker.core.handler.PayloadHandler;
import com.vallator.genericbroker.core.model.CampaignConfiguration;
import com.vallator.genericbroker.integration.model.Account;
import com.vallator.genericbroker.integration.model.Message;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs one campaign: messages from the file named first (one a line: identifier, "single" or
 * "batched", text), over the accounts that follow (id:rate:sessions).
 */
public class ExampleApplication {

    public static void main(String[] args) throws Exception {
        Queue<Message> source = new ConcurrentLinkedQueue<>();
        // Blank lines are skipped; every other line goes through ExampleMessage.parse, which needs
        // at least an identifier and a kind.
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (!line.isBlank()) {
                source.add(ExampleMessage.parse(line));
            }
        }
        // Counted before the campaign starts, since the dequeuer empties source from then on.
        int read = source.size();
        List<Account> accounts = new ArrayList<>();
        List<String> accountIds = new ArrayList<>();
        // Accounts start at args[1], so the account added for args[i] sits at index i - 1.
        for (int i = 1; i < args.length; i++) {
            accounts.add(ExampleAccount.parse(args[i]));
            accountIds.add(accounts.get(i - 1).getAccountId());
        }

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfiguration.class)) {
            ExampleBrokerManager broker = context.getBean(ExampleBrokerManager.class);
            ExampleLog log = context.getBean(ExampleLog.class);
            broker.syncAccounts(accounts);

            CampaignConfiguration<String> configuration = campaignConfiguration("example", accountIds);
            CampaignManager campaign = newCampaign(context, configuration, source);
            broker.addCampaign(campaign);

            // One 60-second deadline bounds both waits, so a run that never sends everything still
            // stops and reaches the count check.
            long deadline = System.currentTimeMillis() + 60_000;
            // A campaign still Starting would refuse the Stop, so it is awaited Running as well.
            while ((log.lines("sent").size() < read || campaign.getState() != Defines.CampaignState.Running) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            // The state is polled afterwards rather than assumed stopped once shutdown returns.
            broker.shutdown(false);
            while (campaign.getState() != Defines.CampaignState.Stopped && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }

            List<String> sent = log.lines("sent");
            TreeMap<String, Integer> perAccount = new TreeMap<>();
            for (String line : sent) {
                // The third field of a line such as "sent message=m1 account=a1 session=a1-1
                // batch=0 one" is "account=a1", so a1 is counted; TreeMap prints the accounts in
                // name order.
                perAccount.merge(line.split(" ")[2].substring("account=".length()), 1, Integer::sum);
            }
            System.out.println("totals: read=" + read + " sent=" + sent.size()
                    + " batched=" + sent.stream().filter(line -> !line.contains(" batch=0 ")).count() + " " + perAccount);
            // Any shortfall ends the run with an exception, and the context is still closed by
            // try-with-resources.
            if (sent.size() != read) {
                throw new IllegalStateException(read + " messages read, " + sent.size() + " sent");
            }
        }
    }

    public static CampaignConfiguration<String> campaignConfiguration(String identifier, List<String> accountIds) {
        // 1 dequeuer taking 5 messages at a time, 2 processors with room for 10 more, 20
        // messages a second, the monitor task every second.
        CampaignConfiguration<String> configuration = new CampaignConfiguration<>(identifier, identifier, 1, 2, 10, 5, 20, 1L, TimeUnit.SECONDS);
        configuration.setAccounts(accountIds);
        return configuration;
    }

    /**
     * The campaign's manager comes from the context with its constructor arguments, since its
     * scope is prototype.
     */
    public static CampaignManager newCampaign(ApplicationContext context, CampaignConfiguration<String> configuration, Queue<Message> source) {
        ExampleLog log = context.getBean(ExampleLog.class);
        ExamplePayloadHandler payloadHandler = new ExamplePayloadHandler(log);
        // One handler instance serves both payload classes, so single and batched sends report
        // through the same ExamplePayloadHandler.
        HashMap<Class, PayloadHandler> payloadHandlers = new HashMap<>();
        payloadHandlers.put(ExamplePayload.class, payloadHandler);
        payloadHandlers.put(BatchedExamplePayload.class, payloadHandler);
        return context.getBean(CampaignManager.class, configuration, new ExampleCampaignEvents(log),
                new ExampleDequeuerEvents(log, source), new ExampleProcessorEvents(log), payloadHandlers, new ExampleMonitorTask(log));
    }
}
