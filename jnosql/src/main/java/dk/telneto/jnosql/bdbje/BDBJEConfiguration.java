/*
 * Entry point that yields the BDB-JE bucket manager factory. It is built either from explicit
 * constructor arguments or from a bdbje.properties resource on the classpath. get() passes the
 * stored settings on unchanged, while get(Settings) lets each given setting override the stored
 * one.
 */
package dk.telneto.jnosql.bdbje;

import dk.telneto.jnosql.Deserialize;
import dk.telneto.jnosql.Serialize;

import jakarta.nosql.Settings;
import jakarta.nosql.keyvalue.BucketManagerFactory;
import jakarta.nosql.keyvalue.KeyValueConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BDBJEConfiguration implements KeyValueConfiguration {
    
    private String dbdir;
    private String dbnam;
    private boolean prefix;

    private Serialize to;
    private Deserialize from;

    public BDBJEConfiguration(String dbdir, String dbnam, boolean prefix, Serialize to, Deserialize from) {
        this.dbdir = dbdir;
        this.dbnam = dbnam;
        this.prefix = prefix;
        this.to = to ;
        this.from = from;
    }

    /**
     * Reads the keys dbdir, dbnam, prefix, to and from. The to and from entries name classes that
     * are created through their no-argument constructors. prefix is true only when its text equals
     * true, ignoring case, so a missing entry gives false.
     */
    public BDBJEConfiguration() throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        Properties prop = new Properties();
        try(InputStream in = BDBJEConfiguration.class.getResourceAsStream("/bdbje.properties")) {
            prop.load(in);
        }
        dbdir = prop.getProperty("dbdir");
        dbnam = prop.getProperty("dbnam");
        prefix = Boolean.parseBoolean(prop.getProperty("prefix"));
        to = (Serialize)Class.forName(prop.getProperty("to")).newInstance();
        from = (Deserialize)Class.forName(prop.getProperty("from")).newInstance();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BucketManagerFactory> T get() {
        return (T)new BDBJEBucketManagerFactory(
            dbdir, dbnam, prefix, to, from
        );
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BucketManagerFactory> T get(Settings settings) {
        // Setting values must already have the target types (a String, a Boolean, or a codec
        // instance), or the casts throw ClassCastException.
        return (T)new BDBJEBucketManagerFactory(
            (String)settings.getOrDefault("dbdir", dbdir),
            (String)settings.getOrDefault("dbnam", dbnam),
            (Boolean)settings.getOrDefault("prefix", prefix),
            (Serialize)settings.getOrDefault("to", to), 
            (Deserialize)settings.getOrDefault("from", from)
        );
    }
    
}
