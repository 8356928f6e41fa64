/*
 * Runs DriverContract against BDB-JE. Every store sits in the same temporary root, and stores are
 * told apart by name. The setting "dbnam" switches to another name. Its own test shows that a
 * value the deserializer cannot read comes back as absent.
 */
package dk.telneto.jnosql.bdbje;

import static org.junit.Assert.assertFalse;

import dk.telneto.jnosql.Deserialize;
import dk.telneto.jnosql.DriverContract;

import jakarta.nosql.Settings;
import jakarta.nosql.keyvalue.BucketManager;
import jakarta.nosql.keyvalue.BucketManagerFactory;
import jakarta.nosql.keyvalue.KeyValueConfiguration;

import java.io.File;
import java.util.Map;

import org.junit.Test;

public class BDBJEConfigurationTest extends DriverContract {

    @Override
    protected KeyValueConfiguration inCode(String name, boolean prefix, Deserialize from) {
        return new BDBJEConfiguration(tmp.getRoot().getPath(), name, prefix, new Utf8Serialize(), from);
    }

    @Override
    protected Settings otherStore(String name) {
        return Settings.of(Map.of("dbnam", name));
    }

    @Override
    protected KeyValueConfiguration fromProperties() throws Exception {
        // Creates target/bdbje before the no-argument constructor runs, so the folder exists when
        // the driver opens.
        new File("target/bdbje").mkdirs();
        return new BDBJEConfiguration();
    }

    @Test
    public void unreadableValueReadsAsEmpty() throws Exception {
        try(BucketManagerFactory factory = inCode("db", true, BROKEN).get();
                BucketManager manager = factory.getBucketManager("b")) {
            manager.put("k", "v");
            // Deserializing with BROKEN fails, yet get returns an empty Optional and does not
            // throw; RocksDB reports the same case differently.
            assertFalse(manager.get("k").isPresent());
        }
    }
}
