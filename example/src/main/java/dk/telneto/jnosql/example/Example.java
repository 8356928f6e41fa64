/*
 * Stores each key=value pair from the command line with the BDB-JE driver and then the RocksDB
 * driver, each in its own subfolder of the given folder. main first parses the pairs into an
 * insertion-ordered map. run then takes each configuration through the same round: write
 * everything with one bucket manager, close it, read every key back through a second manager, then
 * delete the first key and check it. Both drivers get the same Java serialization pair, so values
 * come back as the Strings that were written.
 */
package dk.telneto.jnosql.example;

import dk.telneto.jnosql.bdbje.BDBJEConfiguration;
import dk.telneto.jnosql.rocksdb.RocksDBConfiguration;

import jakarta.nosql.Value;
import jakarta.nosql.keyvalue.BucketManager;
import jakarta.nosql.keyvalue.BucketManagerFactory;
import jakarta.nosql.keyvalue.KeyValueConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores the key=value pairs given on the command line with both drivers, reads them back through
 * a new manager, then deletes the first key.
 * Usage: Example FOLDER key=value...
 */
public class Example {

    // The caller's own Serialize/Deserialize pair: plain Java serialization.
    static byte[] serialize(Object value) throws IOException {
        // Closing the ObjectOutputStream before toByteArray flushes its buffered block data;
        // reading the bytes inside the try could return an incomplete stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    /**
     * Reverses serialize; readObject throws ClassNotFoundException if the stored object's class is
     * not on this classpath.
     */
    static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }

    public static void main(String[] args) {
        // At least the folder and one pair are needed, which also guarantees the map is non-empty
        // when run takes its first key.
        if(args.length < 2) {
            System.err.println("usage: Example FOLDER key=value...");
            System.exit(2);
        }
        Map<String, String> pairs = new LinkedHashMap<>();
        for(String pair : Arrays.asList(args).subList(1, args.length)) {
            // The limit of 2 splits only at the first '=', so "k=a=b" gives key "k" and value
            // "a=b", and a bare "k" gives value "". A repeated key keeps its first position in the
            // map but takes the last value.
            String[] kv = pair.split("=", 2);
            pairs.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        // The two drivers get separate subfolders so their files never mix; a failed mkdirs is not
        // checked here.
        File bdbje = new File(args[0], "bdbje");
        File rocksdb = new File(args[0], "rocksdb");
        bdbje.mkdirs();
        rocksdb.mkdirs();
        run("BDB-JE", new BDBJEConfiguration(bdbje.getPath(), "example", true, Example::serialize, Example::deserialize), pairs);
        run("RocksDB", new RocksDBConfiguration(rocksdb.getPath(), true, Example::serialize, Example::deserialize), pairs);
    }

    static void run(String driver, KeyValueConfiguration cfg, Map<String, String> pairs) {
        // The factory stays open across both managers and is closed only after the second, while
        // each manager is closed before the next one opens.
        try(BucketManagerFactory factory = cfg.get()) {
            try(BucketManager bucket = factory.getBucketManager("example")) {
                pairs.forEach(bucket::put);
            }
            // A new manager, so the values are read from the store and not from the first handle.
            try(BucketManager bucket = factory.getBucketManager("example")) {
                for(String key : pairs.keySet()) {
                    System.out.println(driver + ": " + key + " = " + bucket.get(key).map(Value::get).orElse("(missing)"));
                }
                // This is the first pair given on the command line, because LinkedHashMap iterates
                // in insertion order.
                String first = pairs.keySet().iterator().next();
                bucket.delete(first);
                System.out.println(driver + ": deleted " + first + ", now " + (bucket.get(first).isPresent() ? "still there" : "gone"));
            }
        }
    }
}
