/*
 * Hands out bucket managers that all share one database directory, database name, prefix setting
 * and codec pair. Each getBucketManager call builds a new BDBJEBucketManager, which opens its own
 * environment and uses the requested name as its bucket. Only key-value buckets are offered; the
 * list, map, queue and set views throw.
 */
package dk.telneto.jnosql.bdbje;

import dk.telneto.jnosql.Deserialize;
import dk.telneto.jnosql.Serialize;

import jakarta.nosql.keyvalue.BucketManager;
import jakarta.nosql.keyvalue.BucketManagerFactory;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

class BDBJEBucketManagerFactory implements BucketManagerFactory {

    private String dbdir;
    private String dbnam;
    private boolean prefix;

    private Serialize to;
    private Deserialize from;

    public BDBJEBucketManagerFactory(String dbdir, String dbnam, boolean prefix, Serialize to, Deserialize from) {
        this.dbdir = dbdir;
        this.dbnam = dbnam;
        this.prefix = prefix;
        this.to = to;
        this.from = from;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BucketManager> T getBucketManager(String name) {
        // Without prefix the name has no effect on keys, so every bucket sees the same records.
        return (T)new BDBJEBucketManager(dbdir, dbnam, prefix, name, to, from);
    }

    @Override
    public <T> List<T> getList(String name, Class<T> type) {
        throw new UnsupportedOperationException("BDB-JE does not support List");
    }

    @Override
    public <K, V> Map<K, V> getMap(String name, Class<K> classKey, Class<V> classValue) {
        throw new UnsupportedOperationException("BDB-JE does not support Map");
    }

    @Override
    public <T> Queue<T> getQueue(String name, Class<T> type) {
        throw new UnsupportedOperationException("BDB-JE does not support Queue");
    }

    @Override
    public <T> Set<T> getSet(String name, Class<T> type) {
        throw new UnsupportedOperationException("BDB-JE does not support Set");
    }

    /**
     * Holds no resources; each manager it created must be closed on its own.
     */
    @Override
    public void close() {
    }
}
