/*
 * Holds the Cassandra contact points and keyspace names, passing version "1.0.1" to Config.
 * createDefaults fills in localhost and the keyspace d0x7, and Cassandra.setup reads both lists
 * through the Lombok getters.
 */
package com.d0x7.utils.cassandra;

import com.d0x7.utils.config.Config;
import com.google.common.collect.Lists;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class CassandraConfiguration extends Config {

    private List<String> contactPoints;
    private List<String> keyspaces;

    public CassandraConfiguration() {
        super("1.0.1");
    }

    @Override
    public void createDefaults() {
        contactPoints = Lists.newArrayList("localhost");
        keyspaces = Lists.newArrayList("d0x7");
    }

}
