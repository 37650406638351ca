/*
 * Tests configuration-file handling with user.home pointed at a temporary directory, so
 * Cassandra.setup() is expected to read and write cassandra.database.json there; order matters
 * because the first test removes the file that the third needs to be missing.
 */
package com.d0x7.utils.cassandra;

import com.d0x7.utils.config.ConfigUtils;
import com.google.common.collect.Lists;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Nothing is registered with Config here, so Cassandra.setup() reads the home file.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigurationFileTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void useTemporaryHome() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    @Order(1)
    void malformedHomeFileFailsSetup() throws Exception {
        Path file = Files.writeString(home.resolve("cassandra.database.json"), "{ not json");

        // Malformed JSON is expected to fail setup with the parser's IOException as the cause of
        // the ExecutionException.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> Cassandra.setup().get());
        assertInstanceOf(IOException.class, failure.getCause());
        // Deleting the file lets the third test start with no home file.
        Files.delete(file);
    }

    @Test
    @Order(2)
    void existingFileIsReadAsEdited() throws Exception {
        File file = Files.writeString(home.resolve("edited.json"),
                "{\"version\": \"2.0\", \"contactPoints\": [\"db1\", \"db2\"], \"keyspaces\": [\"shop\"]}").toFile();

        // The file already exists, so it is read as written and createDefaults is not called.
        CassandraConfiguration configuration = ConfigUtils.loadConfigurationFile(file, CassandraConfiguration.class);
        assertEquals("2.0", configuration.getVersion());
        assertEquals(Lists.newArrayList("db1", "db2"), configuration.getContactPoints());
        assertEquals(Lists.newArrayList("shop"), configuration.getKeyspaces());
    }

    @Test
    @Order(3)
    void missingHomeFileIsWrittenWithDefaultsAndConnects() throws Exception {
        assertTrue(Cassandra.setup().get(1, TimeUnit.MINUTES));
        assertEquals("d0x7", Cassandra.getSession("d0x7").getLoggedKeyspace());
        CassandraConfiguration defaults = new CassandraConfiguration();
        defaults.createDefaults();
        File file = home.resolve("cassandra.database.json").toFile();
        // Reading back the file written by setup must give an object equal to fresh defaults, so
        // every default field survives the JSON round trip.
        assertEquals(defaults, ConfigUtils.loadConfigurationFile(file, CassandraConfiguration.class));
        assertTrue(Files.readString(file.toPath()).contains("\"1.0.1\""), "the version is written too");
    }

}
