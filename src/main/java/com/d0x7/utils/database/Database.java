package com.d0x7.utils.database;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import lombok.Getter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Database {

    /**
     * The shared executor on which keyspaces are connected. Nothing shuts it down, so its threads
     * are daemons and don't keep the program alive.
     */
    @Getter
    private static final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).build());

}
