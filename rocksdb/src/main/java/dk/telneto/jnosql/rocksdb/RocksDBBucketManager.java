/*
 * Stores and reads key/value pairs in a RocksDB database that the constructor opens, turning keys
 * into bytes with keyWrap and values into bytes with the Serialize and Deserialize converters. The
 * batch put, get and delete methods loop over their single-item versions, so each item is a
 * separate database call. Checked RocksDB, I/O and class-loading exceptions are rethrown wrapped
 * in RuntimeException. Puts with a Duration always throw UnsupportedOperationException. The
 * database handle stays open until close is called.
 */
package dk.telneto.jnosql.rocksdb;

import dk.telneto.jnosql.Deserialize;
import dk.telneto.jnosql.Serialize;

import jakarta.nosql.Value;
import jakarta.nosql.keyvalue.BucketManager;
import jakarta.nosql.keyvalue.KeyValueEntity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

class RocksDBBucketManager implements BucketManager {

    private RocksDB db;
    /**
     * When true, every key is namespaced by the bucket name, so buckets sharing one database file
     * keep keys with equal text apart.
     */
    private boolean prefix;
    private String bucket;
    private Serialize to;
    private Deserialize from;

    // Turns a key into bytes, prefixed with the bucket name when prefixing is enabled
    private byte[] keyWrap(Object key) {
        String str;
        // Arrays are turned into text from their contents, because toString on an array would give
        // identity text rather than the key. For example, key 42 in bucket "users" with prefixing
        // on becomes the bytes of "users:42".
        if(key instanceof byte[]) {
            str = new String((byte[])key);
        } else if(key instanceof char[]) {
            str = new String((char[])key);
        } else {
            str = key.toString();
        }
        if(prefix) {
            str = bucket + ":" + str;
        }
        return str.getBytes();
    }

    public RocksDBBucketManager(String dbPath, boolean prefix, String bucket, Serialize to, Deserialize from) {
        try {
            // The native library is loaded before the first open; this runs again for each new
            // manager.
            RocksDB.loadLibrary();
            db = RocksDB.open(dbPath);
        } catch (RocksDBException ex) {
            throw new RuntimeException(ex);
        }
        this.prefix = prefix;
        this.bucket = bucket;
        this.to = to;
        this.from = from;
    }

    @Override
    public <K, V> void put(K k, V v) {
        try {
            // The value is converted by the Serialize converter before writing, and a failure in
            // either step surfaces as a RuntimeException.
            db.put(keyWrap(k), to.convert(v));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (RocksDBException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void put(KeyValueEntity keyValueEntity) {
        put(keyValueEntity.getKey(), keyValueEntity.getValue());
    }

    @Override
    public void put(Iterable<KeyValueEntity> iterable) {
        for(KeyValueEntity entity : iterable) {
            put(entity);
        }
    }

    @Override
    public void put(KeyValueEntity keyValueEntity, Duration duration) {
        throw new UnsupportedOperationException("RocksDB does not support expiration");
    }

    @Override
    public void put(Iterable<KeyValueEntity> iterable, Duration duration) {
        throw new UnsupportedOperationException("RocksDB does not support expiration");
    }

    @Override
    public <K> Optional<Value> get(K k) {
        try {
            // RocksDB returns null for an absent key, which becomes an empty Optional instead of a
            // decode attempt.
            byte[] bs = db.get(keyWrap(k));
            if (bs != null) {
                return Optional.of(Value.of(from.convert(bs)));
            } else {
                return Optional.empty();
            }
        } catch (RocksDBException ex) {
            throw new RuntimeException(ex);
        } catch (ClassNotFoundException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public <K> Iterable<Value> get(Iterable<K> iterable) {
        // Absent keys are skipped, so the result can be shorter than the input and positions need
        // not match: keys a, b, c with b absent give two values.
        List<Value> lst = new ArrayList<>();
        for(K k : iterable) {
            Optional<Value> opt = get(k);
            if(opt.isPresent()) {
                lst.add(opt.get());
            }
        }
        return lst;
    }

    @Override
    public <K> void delete(K k) {
        try {
            // Goes through keyWrap like put and get, so the same prefix rule applies.
            db.delete(keyWrap(k));
        } catch (RocksDBException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public <K> void delete(Iterable<K> iterable) {
        for(K k : iterable) {
            delete(k);
        }
    }

    @Override
    public void close() {
        db.close();
    }
}
