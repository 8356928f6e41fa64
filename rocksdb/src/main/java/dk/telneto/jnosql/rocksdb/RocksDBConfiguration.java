/*
 * Supplies bucket manager factories configured either from constructor arguments or from a
 * rocksdb.properties resource. get() builds a factory from the stored values, while get(Settings)
 * lets each setting override its stored counterpart.
 */
package dk.telneto.jnosql.rocksdb;

import dk.telneto.jnosql.Deserialize;
import dk.telneto.jnosql.Serialize;

import jakarta.nosql.Settings;
import jakarta.nosql.keyvalue.BucketManagerFactory;
import jakarta.nosql.keyvalue.KeyValueConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RocksDBConfiguration implements KeyValueConfiguration {

    private String dbpath;
    private boolean prefix;
    private Serialize to;
    private Deserialize from;

    public RocksDBConfiguration(String dbpath, boolean prefix, Serialize to, Deserialize from) {
        this.dbpath = dbpath;
        this.prefix = prefix;
        this.to = to;
        this.from = from;
    }

    public RocksDBConfiguration() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        Properties p = new Properties();
        // The resource is looked up at the classpath root, and try-with-resources closes the
        // stream after loading.
        try (InputStream in = RocksDBConfiguration.class.getResourceAsStream("/rocksdb.properties")) {
            p.load(in);
        }
        this.dbpath = p.getProperty("dbpath");
        // parseBoolean gives false for a missing key or any text other than "true" in any case, so
        // "yes" turns prefixing off.
        this.prefix = Boolean.parseBoolean(p.getProperty("prefix"));
        // The "to" and "from" properties name classes created through their no-argument
        // constructors; they must implement Serialize and Deserialize respectively or the cast
        // fails.
        this.to = (Serialize)(Class.forName(p.getProperty("to")).newInstance());
        this.from = (Deserialize)(Class.forName(p.getProperty("from")).newInstance());
    }

    @Override
    public <T extends BucketManagerFactory> T get() {
        return (T)new RocksDBBucketManagerFactory(dbpath, prefix, to, from);
    }

    @Override
    public <T extends BucketManagerFactory> T get(Settings settings) {
        // Each setting falls back to the stored field, so settings holding only "dbpath" keep the
        // configured prefix flag and converters; the values given must have the cast types.
        return (T)new RocksDBBucketManagerFactory(
                (String)settings.getOrDefault("dbpath", dbpath),
                (Boolean)settings.getOrDefault("prefix", prefix),
                (Serialize)settings.getOrDefault("to", to),
                (Deserialize)settings.getOrDefault("from", from)
        );
    }

}
