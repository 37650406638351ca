/*
 * Base class for repositories bound to one keyspace. The constructor starts Cassandra.setup, or
 * reuses it if it has already run. When that future succeeds, it stores the keyspace's session and
 * metadata and then calls initialize. Until then, session and keyspaceMetadata are null, so
 * subclass work that needs them belongs in initialize. A setup failure is only printed.
 */
package com.d0x7.utils.cassandra;

import com.d0x7.utils.database.Repository;
import com.datastax.driver.core.KeyspaceMetadata;
import com.datastax.driver.core.Session;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import lombok.Getter;

public abstract class CassandraRepository extends Repository {

    @Getter
    private Session session;
    @Getter
    private KeyspaceMetadata keyspaceMetadata;

    public CassandraRepository(String keyspace) {
        Futures.addCallback(Cassandra.setup(), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                if (success) {
                    session = Cassandra.getSession(keyspace);
                    keyspaceMetadata = Cassandra.getKeyspaceMetadata(keyspace);
                    CassandraRepository.this.initialize();
                } else {
                    throw new RuntimeException();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

}
