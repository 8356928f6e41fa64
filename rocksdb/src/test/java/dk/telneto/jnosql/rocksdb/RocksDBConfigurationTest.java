/*
 * Runs DriverContract against RocksDB. Each store name becomes its own folder under the temporary
 * root, and the setting "dbpath" takes that full folder path. Its own test shows that a value the
 * deserializer cannot read makes get throw.
 */
package dk.telneto.jnosql.rocksdb;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dk.telneto.jnosql.Deserialize;
import dk.telneto.jnosql.DriverContract;

import jakarta.nosql.Settings;
import jakarta.nosql.keyvalue.BucketManager;
import jakarta.nosql.keyvalue.BucketManagerFactory;
import jakarta.nosql.keyvalue.KeyValueConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;

public class RocksDBConfigurationTest extends DriverContract {

    @Override
    protected KeyValueConfiguration inCode(String name, boolean prefix, Deserialize from) {
        // The name is turned into a folder under the temporary root, so different names give
        // separate databases.
        return new RocksDBConfiguration(new File(tmp.getRoot(), name).getPath(), prefix, new Utf8Serialize(), from);
    }

    @Override
    protected Settings otherStore(String name) {
        return Settings.of(Map.of("dbpath", new File(tmp.getRoot(), name).getPath()));
    }

    @Override
    protected KeyValueConfiguration fromProperties() throws Exception {
        return new RocksDBConfiguration();
    }

    @Test
    public void unreadableValueThrows() throws Exception {
        try(BucketManagerFactory factory = inCode("db", true, BROKEN).get();
                BucketManager manager = factory.getBucketManager("b")) {
            manager.put("k", "v");
            // get throws a RuntimeException whose cause is the IOException from BROKEN, so an
            // unreadable value is reported as an error rather than read as absent as in BDB-JE.
            RuntimeException ex = assertThrows(RuntimeException.class, () -> manager.get("k"));
            assertTrue(ex.getCause() instanceof IOException);
        }
    }
}
