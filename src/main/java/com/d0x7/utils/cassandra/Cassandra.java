/*
 * Keeps one process-wide Cassandra cluster, plus a session and keyspace metadata for each
 * configured keyspace, all in static fields. setup reads a CassandraConfiguration, builds the
 * cluster from its contact points and connects each keyspace asynchronously, creating any keyspace
 * that is missing. Callers should wait on the returned future before calling getSession or
 * getKeyspaceMetadata. shutdown closes every session and the cluster, then clears the initialized
 * flag so a later setup builds a new cluster.
 */
package com.d0x7.utils.cassandra;

import com.d0x7.utils.config.Config;
import com.d0x7.utils.config.ConfigUtils;
import com.d0x7.utils.database.Database;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Session;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import lombok.Getter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class Cassandra {

    @Getter
    private static Cluster cluster;
    @Getter
    private static Map<String, Session> sessions;
    @Getter
    private static Map<String, KeyspaceMetadata> keyspaceMetadatas;
    @Getter
    private static boolean initialized = false;
    private static ListenableFuture<Boolean> setupFuture;

    public static ListenableFuture<Boolean> setup() {
        // When Config.get returns null, the configuration is read from cassandra.database.json in
        // the user's home directory.
        CassandraConfiguration cassandraConfiguration = Config.get(CassandraConfiguration.class);
        if (cassandraConfiguration == null) {
            try {
                cassandraConfiguration = ConfigUtils.loadConfigurationFile(new File(System.getProperty("user.home"), "cassandra.database.json"), CassandraConfiguration.class);
            } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | InstantiationException | IOException e) {
                // Load errors come back as a failed future rather than being thrown, so callers
                // see them on the same path as connection errors.
                return Futures.immediateFailedFuture(e);
            }
        }
        return setup(cassandraConfiguration);
    }

    public static ListenableFuture<Boolean> setup(final CassandraConfiguration cassandraConfiguration) {
        // Later calls return the first call's future without rebuilding the cluster, whatever
        // configuration they pass.
        if (initialized) {
            return setupFuture;
        }
        // These are concurrent maps because the connect tasks write to them from several threads
        // at once.
        sessions = Maps.newConcurrentMap();
        keyspaceMetadatas = Maps.newConcurrentMap();
        final Cluster.Builder builder = new Cluster.Builder();
        cassandraConfiguration.getContactPoints().forEach(builder::addContactPoint);
        cluster = builder.build();

        final SettableFuture<Boolean> future = SettableFuture.create();

        // Each keyspace connects on the shared executor. The future is set to true once the
        // session map holds one entry per configured keyspace, for example after the third of
        // three, or fails with the first error.
        for (String keyspaceName : cassandraConfiguration.getKeyspaces()) {
            Database.getExecutorService().submit(() -> {
                Session session = null;
                try {
                    // Each keyspace gets its own session, which the USE statement below binds to
                    // that keyspace.
                    session = cluster.connect();
                    KeyspaceMetadata keyspaceMetadata = cluster.getMetadata().getKeyspace(keyspaceName);
                    if (keyspaceMetadata == null) {
                        // Create the missing keyspace in the datacenter of the first known host
                        String datacenter = cluster.getMetadata().getAllHosts().iterator().next().getDatacenter();
                        // IF NOT EXISTS keeps this statement harmless if the keyspace was created
                        // after the metadata check above.
                        session.execute(String.format("CREATE KEYSPACE IF NOT EXISTS %s WITH REPLICATION = {'class': 'NetworkTopologyStrategy', '%s': 3};", keyspaceName, datacenter));
                        // The metadata is read again so that the map stores the new keyspace's
                        // metadata instead of null.
                        keyspaceMetadata = cluster.getMetadata().getKeyspace(keyspaceName);
                    }
                    session.execute("USE " + keyspaceName);
                    sessions.put(keyspaceName, session);
                    keyspaceMetadatas.put(keyspaceName, keyspaceMetadata);
                    if (sessions.size() == cassandraConfiguration.getKeyspaces().size()) {
                        // A SettableFuture accepts only its first result, so a later set or
                        // setException from another task has no effect.
                        future.set(true);
                    }
                } catch (Exception e) {
                    // Only the failing task's session is closed here; sessions already stored by
                    // other tasks stay open until shutdown.
                    if (session != null) {
                        session.close();
                    }
                    future.setException(e);
                }
            });
        }

        // The future and flag are stored once the tasks are submitted, not when they finish, so a
        // second call made while connecting gets this same pending future.
        setupFuture = future;
        initialized = true;

        return future;
    }

    public static Session getSession(String keyspace) {
        return sessions.get(keyspace);
    }

    public static KeyspaceMetadata getKeyspaceMetadata(String keyspace) {
        return keyspaceMetadatas.get(keyspace);
    }

    public static void shutdown() {
        sessions.values().forEach(Session::close);
        sessions.clear();
        keyspaceMetadatas.clear();
        cluster.close();
        // Resetting the flag lets the next setup call create new maps and a new cluster.
        initialized = false;
    }

    public static boolean isConnected() {
        // This reflects only whether the cluster is closed, not whether any keyspace session was
        // opened.
        return !cluster.isClosed();
    }

}
