/*
 * Defines, once for both drivers, the JUnit 4 checks that each driver's test class inherits. A
 * subclass only supplies three hooks: a configuration built in code, settings that point at
 * another store, and a configuration from the no-argument constructor. Each test builds a
 * configuration from these hooks on the temporary folder, opens a factory and then managers, and
 * asserts what the driver does. The UTF-8 pair turns every value into its toString text, so
 * numbers are read back as Strings such as "1815". BROKEN fails every read and is used by the
 * subclasses' own tests.
 */
package dk.telneto.jnosql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import jakarta.nosql.Settings;
import jakarta.nosql.Value;
import jakarta.nosql.keyvalue.BucketManager;
import jakarta.nosql.keyvalue.BucketManagerFactory;
import jakarta.nosql.keyvalue.KeyValueConfiguration;
import jakarta.nosql.keyvalue.KeyValueEntity;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs both drivers share, run by each driver's test through its public configuration.
 * Managers are opened one at a time, as RocksDB requires.
 */
public abstract class DriverContract {

    public static class Utf8Serialize implements Serialize {
        @Override
        public byte[] convert(Object value) {
            // Any value becomes its toString text; a null value throws NullPointerException here.
            return value.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    public static class Utf8Deserialize implements Deserialize {
        @Override
        public Object convert(byte[] data) {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Always throws, so any stored value is unreadable; the lambda can throw IOException only
     * because Deserialize's convert declares it.
     */
    protected static final Deserialize BROKEN = data -> {
        throw new IOException("unreadable");
    };

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so stores built in it
     * never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The driver configured in code, on the store "name" in the temporary folder. */
    protected abstract KeyValueConfiguration inCode(String name, boolean prefix, Deserialize from);

    /** The settings that point the driver at the store "name" in the temporary folder. */
    protected abstract Settings otherStore(String name);

    /** The driver configured by its no-argument constructor. */
    protected abstract KeyValueConfiguration fromProperties() throws Exception;

    protected KeyValueConfiguration inCode(String name, boolean prefix) {
        return inCode(name, prefix, new Utf8Deserialize());
    }

    protected static Object read(BucketManager manager, Object key) {
        // Returns null when the key is absent, so an assertEquals on a missing key fails showing
        // null.
        return manager.get(key).map(Value::get).orElse(null);
    }

    @Test
    public void putsGetsAndDeletesSingleValuesThatOutliveTheManager() throws Exception {
        // The byte[] and char[] keys are read back with new arrays, which are never equal to the
        // originals by identity, so these reads pass only if the driver matches array keys by
        // content. The second manager shows the data outlives the first one.
        try(BucketManagerFactory factory = inCode("db", true).get()) {
            try(BucketManager manager = factory.getBucketManager("b")) {
                manager.put("name", "Ada");
                manager.put(42, 1815);
                manager.put("raw".getBytes(), "bytes");
                manager.put(KeyValueEntity.of("chars".toCharArray(), "chars"));
                assertEquals("Ada", read(manager, "name"));
                // 1815 was stored as the text "1815" by Utf8Serialize, so a String comes back.
                assertEquals("1815", read(manager, 42));
                assertEquals("bytes", read(manager, "raw".getBytes()));
                assertEquals("chars", read(manager, "chars".toCharArray()));
                manager.delete("name");
                assertFalse(manager.get("name").isPresent());
            }
            try(BucketManager manager = factory.getBucketManager("b")) {
                assertEquals("1815", read(manager, 42));
                assertEquals("bytes", read(manager, "raw".getBytes()));
                assertFalse(manager.get("name").isPresent());
            }
        }
    }

    @Test
    public void putsGetsAndDeletesMany() throws Exception {
        try(BucketManagerFactory factory = inCode("db", true).get();
                BucketManager manager = factory.getBucketManager("b")) {
            manager.put(Arrays.asList(KeyValueEntity.of("a", "1"), KeyValueEntity.of("b", "2")));
            List<Object> found = new ArrayList<>();
            // A missing key contributes nothing rather than a null entry, so three keys give only
            // "1" and "2".
            manager.get(Arrays.asList("a", "missing", "b")).forEach(v -> found.add(v.get()));
            assertEquals(Arrays.asList("1", "2"), found);
            manager.delete(Arrays.asList("a", "b"));
            assertFalse(manager.get(Arrays.asList("a", "b")).iterator().hasNext());
        }
    }

    @Test
    public void readsTheClasspathProperties() throws Exception {
        try(BucketManagerFactory factory = fromProperties().get();
                BucketManager manager = factory.getBucketManager("b")) {
            // The key is deleted at the end so it does not stay in the store the properties name.
            manager.put("k", 7);
            assertEquals("7", read(manager, "k"));
            manager.delete("k");
        }
    }

    @Test
    public void settingsOverrideTheConfiguredValues() throws Exception {
        // The first block writes k unprefixed to store "first". The second passes settings naming
        // store "second", and k is absent there, which shows the settings replaced the configured
        // store. The third sets only prefix to true, and bucket b then cannot see what bucket a
        // wrote.
        KeyValueConfiguration cfg = inCode("first", false);
        try(BucketManagerFactory factory = cfg.get();
                BucketManager manager = factory.getBucketManager("a")) {
            manager.put("k", "first");
        }
        try(BucketManagerFactory factory = cfg.get(otherStore("second"));
                BucketManager manager = factory.getBucketManager("a")) {
            assertFalse(manager.get("k").isPresent());
        }
        try(BucketManagerFactory factory = cfg.get(Settings.of(Map.of("prefix", Boolean.TRUE)))) {
            try(BucketManager a = factory.getBucketManager("a")) {
                a.put("k", "prefixed");
            }
            try(BucketManager b = factory.getBucketManager("b")) {
                assertFalse(b.get("k").isPresent());
            }
        }
    }

    @Test
    public void bucketsStayApartOnlyWithThePrefix() throws Exception {
        // Each pass uses its own store, "prefixtrue" or "prefixfalse", so the two cases share no
        // data.
        for(boolean prefix : new boolean[] {true, false}) {
            try(BucketManagerFactory factory = inCode("prefix" + prefix, prefix).get()) {
                try(BucketManager a = factory.getBucketManager("a")) {
                    a.put("k", "a");
                }
                try(BucketManager b = factory.getBucketManager("b")) {
                    b.put("k", "b");
                }
                try(BucketManager a = factory.getBucketManager("a")) {
                    // Without the prefix both buckets write the same raw key, so b overwrites a
                    // and a reads "b".
                    assertEquals(prefix ? "a" : "b", read(a, "k"));
                }
            }
        }
    }

    @Test
    public void refusesExpiryAndCollections() throws Exception {
        try(BucketManagerFactory factory = inCode("db", true).get();
                BucketManager manager = factory.getBucketManager("b")) {
            KeyValueEntity entity = KeyValueEntity.of("k", "v");
            assertThrows(UnsupportedOperationException.class, () -> manager.put(entity, Duration.ofSeconds(1)));
            assertThrows(UnsupportedOperationException.class, () -> manager.put(List.of(entity), Duration.ofSeconds(1)));
            assertThrows(UnsupportedOperationException.class, () -> factory.getList("l", String.class));
            assertThrows(UnsupportedOperationException.class, () -> factory.getSet("s", String.class));
            assertThrows(UnsupportedOperationException.class, () -> factory.getQueue("q", String.class));
            assertThrows(UnsupportedOperationException.class, () -> factory.getMap("m", String.class, String.class));
        }
    }

    @Test
    public void missingPropertiesFileFailsTheConstructor() throws Exception {
        Class<?> driver = inCode("db", true).getClass();
        // These are the code locations of the driver, Serialize, KeyValueConfiguration and
        // Settings, enough to load and construct the driver class.
        URL[] urls = {
            driver.getProtectionDomain().getCodeSource().getLocation(),
            Serialize.class.getProtectionDomain().getCodeSource().getLocation(),
            KeyValueConfiguration.class.getProtectionDomain().getCodeSource().getLocation(),
            Settings.class.getProtectionDomain().getCodeSource().getLocation()
        };
        // A loader that sees the driver but not the test resources, so the properties file is missing.
        try(URLClassLoader loader = new URLClassLoader(urls, null)) {
            Class<?> cls = loader.loadClass(driver.getName());
            // Reflection wraps whatever the constructor throws in InvocationTargetException; the
            // test expects the cause to be the NullPointerException raised when the properties
            // file cannot be found.
            InvocationTargetException ex = assertThrows(InvocationTargetException.class, () -> cls.getConstructor().newInstance());
            assertTrue(ex.getCause() instanceof NullPointerException);
        }
    }
}
