package com.vallator.genericbroker.example;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.stereotype.Component;

/**
 * What reached the example's handlers and its gateway: each event is printed as a line that
 * starts with the event's name, and kept for the totals.
 */
@Component
public class ExampleLog {

    /**
     * A concurrent queue, because handlers on several threads print at once. It keeps the order of
     * adding.
     */
    private final ConcurrentLinkedQueue<String> lines = new ConcurrentLinkedQueue<>();

    public void print(String event, Object... details) {
        StringBuilder line = new StringBuilder(event);
        for (Object detail : details) {
            line.append(' ').append(detail);
        }
        // Printing and keeping are two steps, so across threads the console order can differ from
        // the kept order.
        System.out.println(line);
        lines.add(line.toString());
    }

    /**
     * The lines of one event, in the order they were printed.
     */
    public List<String> lines(String event) {
        // Matches the whole first word: "sent" takes "sent message=..." but not "sentinel". The
        // returned list is an unmodifiable snapshot.
        return lines.stream().filter(line -> line.equals(event) || line.startsWith(event + " ")).toList();
    }
}
