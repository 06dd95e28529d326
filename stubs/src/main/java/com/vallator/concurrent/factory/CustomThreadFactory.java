/*
 * Stand-in for the maker's concurrency library, which can't be had here: a small working
 * replacement with only the members that Back end calls. Guava builds the threads.
 */
package com.vallator.concurrent.factory;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

/**
 * Names each thread after the given name, followed by a running number.
 */
public class CustomThreadFactory implements ThreadFactory {

    private final ThreadFactory threadFactory;

    public CustomThreadFactory(String name) {
        this.threadFactory = new ThreadFactoryBuilder().setNameFormat(name.replace("%", "%%") + "-%d").build();
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return threadFactory.newThread(runnable);
    }
}
