package com.d0x7.utils.cassandra;

import com.d0x7.utils.config.Config;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CassandraTest {

    /**
     * The millisecond suffix gives each run keyspace names that don't exist yet, so creating the
     * items table below doesn't collide with an earlier run.
     */
    private static final String FIRST = "first_" + System.currentTimeMillis();
    private static final String SECOND = "second_" + System.currentTimeMillis();

    @Test
    @Order(1)
    void setupConnectsEveryRegisteredKeyspace() throws Exception {
        CassandraConfiguration configuration = new CassandraConfiguration();
        configuration.setContactPoints(Lists.newArrayList("127.0.0.1"));
        configuration.setKeyspaces(Lists.newArrayList(FIRST, SECOND));
        Config.register(configuration);

        ListenableFuture<Boolean> setup = Cassandra.setup();
        // A setup called while the first is still pending is expected to hand back a future that
        // hasn't finished, rather than start over.
        assertFalse(Cassandra.setup().isDone(), "a second call waits for the first setup");
        assertTrue(setup.get(1, TimeUnit.MINUTES));
        for (String keyspace : configuration.getKeyspaces()) {
            Map<String, String> replication = Cassandra.getKeyspaceMetadata(keyspace).getReplication();
            assertEquals("org.apache.cassandra.locator.NetworkTopologyStrategy", replication.get("class"));
            // Expects each keyspace to be created with a replication factor of three in
            // datacenter1.
            assertEquals("3", replication.get("datacenter1"));
            Session session = Cassandra.getSession(keyspace);
            assertEquals(keyspace, session.getLoggedKeyspace());
            session.execute("CREATE TABLE items (id int PRIMARY KEY, name text)");
            session.execute("INSERT INTO items (id, name) VALUES (?, ?)", 1, "one");
            session.execute("INSERT INTO items (id, name) VALUES (?, ?)", 2, "two");
            assertEquals(2, session.execute("SELECT * FROM items").all().size());
        }
        Cluster cluster = Cassandra.getCluster();
        // Once connected, a further setup completes with true and keeps the same Cluster instance,
        // as the next line checks.
        assertTrue(Cassandra.setup().get());
        assertSame(cluster, Cassandra.getCluster());
    }

    @Test
    @Order(2)
    void repositoryGetsItsKeyspaceAndInitializes() throws Exception {
        CountDownLatch initialized = new CountDownLatch(1);
        // The constructor is expected to bind the repository to FIRST and call initialize,
        // possibly on another thread, hence the latch instead of a direct check.
        CassandraRepository repository = new CassandraRepository(FIRST) {
            @Override
            public void initialize() {
                initialized.countDown();
            }
        };
        assertTrue(initialized.await(1, TimeUnit.MINUTES));
        assertSame(Cassandra.getSession(FIRST), repository.getSession());
        assertEquals(FIRST, repository.getKeyspaceMetadata().getName());
    }

    @Test
    @Order(3)
    void shutdownClosesEverySession() {
        // Relies on the connection opened in the first test; after shutdown no sessions may
        // remain.
        Cassandra.shutdown();
        assertFalse(Cassandra.isConnected());
        assertTrue(Cassandra.getSessions().isEmpty());
    }

    @Test
    @Order(4)
    void unreachableNodeFailsSetup() {
        CassandraConfiguration configuration = new CassandraConfiguration();
        configuration.setContactPoints(Lists.newArrayList("127.0.0.2"));
        configuration.setKeyspaces(Lists.newArrayList(FIRST));
        // Registering under the same class replaces the configuration from the first test.
        Config.register(configuration);

        // With no node reachable, the failure is expected to arrive as an ExecutionException
        // within ten seconds.
        assertThrows(ExecutionException.class, () -> Cassandra.setup().get(10, TimeUnit.SECONDS));
        Cassandra.shutdown();
    }

}
