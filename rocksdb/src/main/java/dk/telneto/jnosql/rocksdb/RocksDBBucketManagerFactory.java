/*
 * Builds bucket managers that all share one database path, prefix flag and pair of converters,
 * differing only in bucket name. Each getBucketManager call constructs a new manager, which opens
 * the database itself. Lists, maps, queues and sets are not provided: those methods always throw
 * UnsupportedOperationException.
 */
package dk.telneto.jnosql.rocksdb;

import dk.telneto.jnosql.Deserialize;
import dk.telneto.jnosql.Serialize;

import jakarta.nosql.keyvalue.BucketManager;
import jakarta.nosql.keyvalue.BucketManagerFactory;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

class RocksDBBucketManagerFactory implements BucketManagerFactory {

    private String dbpath;
    private boolean prefix;
    private Serialize to;
    private Deserialize from;

    public RocksDBBucketManagerFactory(String dbpath, boolean prefix, Serialize to, Deserialize from) {
        this.dbpath = dbpath;
        this.prefix = prefix;
        this.to = to;
        this.from = from;
    }

    @Override
    public <T extends BucketManager> T getBucketManager(String name) {
        // The requested name becomes the manager's bucket, which is the key prefix when prefixing
        // is on.
        return (T)new RocksDBBucketManager(dbpath, prefix, name, to, from);
    }

    @Override
    public <T> List<T> getList(String name, Class<T> type) {
        throw new UnsupportedOperationException("RocksDB does not support List");
    }

    @Override
    public <K, V> Map<K, V> getMap(String name, Class<K> classKey, Class<V> classValue) {
        throw new UnsupportedOperationException("RocksDB does not support Map");
    }

    @Override
    public <T> Queue<T> getQueue(String name, Class<T> type) {
        throw new UnsupportedOperationException("RocksDB does not support Queue");
    }

    @Override
    public <T> Set<T> getSet(String name, Class<T> type) {
        throw new UnsupportedOperationException("RocksDB does not support Set");
    }

    /**
     * Holds no database handle of its own; each manager it handed out is closed separately.
     */
    @Override
    public void close() {
    }
}
