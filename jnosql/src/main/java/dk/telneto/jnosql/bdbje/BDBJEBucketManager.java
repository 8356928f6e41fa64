/*
 * Stores key-value pairs in one Berkeley DB Java Edition database, turning keys into byte strings
 * and values into bytes through the supplied Serialize and Deserialize. The constructor opens the
 * environment directory and the named database, creating them if needed. Every put, get and delete
 * then goes through keyWrap and the same database handle, and close releases both. Writes with a
 * time-to-live are refused.
 */
package dk.telneto.jnosql.bdbje;

import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.OperationStatus;

import dk.telneto.jnosql.Deserialize;
import dk.telneto.jnosql.Serialize;

import jakarta.nosql.Value;
import jakarta.nosql.keyvalue.BucketManager;
import jakarta.nosql.keyvalue.KeyValueEntity;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

class BDBJEBucketManager implements BucketManager {

    private Environment env;

    private Database db;

    private boolean prefix;
    private String bucket;

    private Serialize to;
    private Deserialize from;

    /**
     * Byte and char arrays are decoded as text and other keys use toString, so the key 42 and the
     * key "42" address the same record. With prefix on, bucket "users" and key 42 give "users:42",
     * which keeps buckets apart inside a shared database. The text is encoded with the platform
     * default charset.
     */
    private DatabaseEntry keyWrap(Object key) {
        String str;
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
        return new DatabaseEntry(str.getBytes());
    }

    public BDBJEBucketManager(String dbdir, String dbnam, boolean prefix, String bucket, Serialize to, Deserialize from) {
        EnvironmentConfig envCfg = new EnvironmentConfig();
        envCfg.setAllowCreate(true);
        env = new Environment(new File(dbdir), envCfg);

        DatabaseConfig dbCfg = new DatabaseConfig();
        dbCfg.setAllowCreate(true);
        db = env.openDatabase(null, dbnam, dbCfg);

        this.prefix = prefix;
        this.bucket = bucket;

        this.to = to;
        this.from = from;
    }

    @Override
    public <K, V> void put(K key, V value) {
        try {
            // Any existing record under the key is overwritten. Serialization failures are wrapped
            // in RuntimeException because this method does not declare IOException.
            db.put(null, keyWrap(key), new DatabaseEntry(to.convert(value)));
        } catch(IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void put(KeyValueEntity entity) {
        put(entity.getKey(), entity.getValue());
    }

    @Override
    public void put(Iterable<KeyValueEntity> iterable) {
        for(KeyValueEntity entity : iterable) {
            put(entity);
        }
    }

    @Override
    public void put(KeyValueEntity entity, Duration ttl) {
        throw new UnsupportedOperationException("BDB-JE does not support expiration");
    }

    @Override
    public void put(Iterable<KeyValueEntity> iterable, Duration ttl) {
        throw new UnsupportedOperationException("BDB-JE does not support expiration");
    }

    @Override
    public <K> Optional<Value> get(K key) {
        DatabaseEntry data = new DatabaseEntry();
        // A missing key and a stored value that cannot be deserialized both yield an empty
        // Optional, so callers cannot tell the two apart.
        if(db.get(null, keyWrap(key), data, null) == OperationStatus.SUCCESS) {
            try {
                return Optional.of(Value.of(from.convert(data.getData())));
            } catch(ClassNotFoundException ex) {
                return Optional.empty();
            } catch(IOException ex) {
                return Optional.empty();
            }
        } else {
            return Optional.empty();
        }
    }

    @Override
    public <K> Iterable<Value> get(Iterable<K> iterable) {
        List<Value> ret = new ArrayList<>();
        // Missing or unreadable keys are skipped, so the result can be shorter than the input and
        // its positions need not match the keys.
        for(K key : iterable) {
            Optional<Value> value = get(key);
            if(value.isPresent()) {
                ret.add(value.get());
            }
        }
        return ret;
    }

    @Override
    public <K> void delete(K key) {
        // The returned status is ignored, so deleting an absent key does nothing.
        db.delete(null, keyWrap(key));
    }

    @Override
    public <K> void delete(Iterable<K> iterable) {
        for(K key : iterable) {
            delete(key);
        }
    }

    @Override
    public void close() {
        // The database is closed before the environment that opened it.
        db.close();
        env.close();
    }   
}
