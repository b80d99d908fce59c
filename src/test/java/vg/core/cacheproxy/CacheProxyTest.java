/*
 * Tests drive the static CacheProxy facade end to end. Most tests write a config.xml into a
 * temporary folder, point CacheProxy at it with setAppPath, then call init before using put, get
 * and remove. CacheProxy keeps its state in static fields, so every test shares them and reset
 * restores them around each one. The tests cover eviction by maxSize, the key listing, concurrent
 * puts, removal by key and by substring, reinitialisation, and how init handles a missing or bad
 * config.
 */
package vg.core.cacheproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheProxyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * This runs before and after each test so that a cache or config left by one test cannot leak
     * into the next. It also puts the default relative paths back.
     */
    @Before
    @After
    public void reset() {
        CacheProxy.destroy();
        CacheProxy.configUrl = "conf/config.xml";
        CacheProxy.logConfig = "conf/log4j.properties";
        CacheProxy.isConfiged = false;
    }

    /**
     * This builds a conf folder holding a copy of log4j.properties and a config.xml whose vgcache
     * category wraps the given property elements. An empty string gives a category with no
     * properties.
     */
    private void writeConfig(String properties) throws IOException {
        File conf = new File(folder.getRoot(), "conf");
        conf.mkdirs();
        // The source path is relative, so the tests must run with the project root as the working
        // directory.
        Files.copy(Paths.get("conf/log4j.properties"), new File(conf, "log4j.properties").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(conf, "config.xml").toPath(),
                ("<properties><category name=\"vgcache\">" + properties + "</category></properties>").getBytes("UTF-8"));
    }

    /**
     * setAppPath comes before init so that init reads the conf folder under the temporary root.
     */
    private void init(String properties) throws IOException {
        writeConfig(properties);
        CacheProxy.setAppPath(folder.getRoot().getPath());
        CacheProxy.init();
    }

    private static Map<String, String> entry(String key, String desc) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("key", key);
        map.put("desc", desc);
        return map;
    }

    @Test
    public void initReadsConfigUnderAppPath() throws IOException {
        init("<property name=\"isDebug\" value=\"true\"/><property name=\"maxSize\" value=\"2\"/>");
        assertTrue(CacheProxy.isDebug);
        CacheProxy.put("a", "1");
        CacheProxy.put("b", "2");
        CacheProxy.put("c", "3");
        assertEquals("3", CacheProxy.get("c"));
        // With maxSize 2, adding c must evict one of a or b. The XOR asserts that exactly one was
        // dropped without fixing which, so the test holds under any eviction order.
        assertTrue(CacheProxy.get("a") == null ^ CacheProxy.get("b") == null);
    }

    @Test
    public void putGetAndListCache() throws Exception {
        init("");
        CacheProxy.put("a", "1");
        CacheProxy.put("b", "2", "desc b");
        CacheProxy.put("a", "1");
        assertEquals("1", CacheProxy.get("a"));
        assertEquals("2", CacheProxy.get("b"));
        // The listing follows insertion order, with one entry per key even though a was put twice.
        // With no description given, the desc equals the key.
        assertEquals(Arrays.asList(entry("a", "a"), entry("b", "desc b")), CacheProxy.getListCache());

        // Four threads each put 2000 distinct keys of the form n:i. The expected 2 + 8000 = 8002
        // entries shows that no concurrent put was lost.
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            final int n = t;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    CacheProxy.put(n + ":" + i, "x");
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(2 + 4 * 2000, CacheProxy.getListCache().size());
    }

    @Test
    public void removeDropsObjectAndEveryEntryOfKey() throws IOException {
        init("");
        CacheProxy.put("k", "1", "first");
        CacheProxy.put("k", "2", "second");
        CacheProxy.put("other", "3");
        // k was put twice with different descriptions, and remove must drop both listing entries.
        CacheProxy.remove("k");
        assertNull(CacheProxy.get("k"));
        assertEquals("3", CacheProxy.get("other"));
        assertEquals(Arrays.asList(entry("other", "other")), CacheProxy.getListCache());
    }

    @Test
    public void removeContainsDropsEveryMatchingKey() throws IOException {
        init("");
        CacheProxy.put("user:1", "1");
        CacheProxy.put("order:1", "2");
        CacheProxy.put("user:2", "3");
        // Matching is by substring, so user removes both user:1 and user:2.
        CacheProxy.removeContains("user");
        assertNull(CacheProxy.get("user:1"));
        assertNull(CacheProxy.get("user:2"));
        assertEquals("2", CacheProxy.get("order:1"));
        assertEquals(Arrays.asList(entry("order:1", "order:1")), CacheProxy.getListCache());
    }

    @Test
    public void destroyThenInitGivesNewEmptyCache() throws IOException {
        init("");
        CacheProxy.put("a", "1");
        CacheProxy.destroy();
        assertNull(CacheProxy.get("a"));
        CacheProxy.put("a", "1");
        // The put made after destroy does not survive this init.
        CacheProxy.init();
        assertNull(CacheProxy.get("a"));
        assertTrue(CacheProxy.getListCache().isEmpty());
    }

    @Test
    public void initErrorPaths() throws IOException {
        // No config.xml exists here, so isConfiged stays false, yet put and get still work.
        CacheProxy.setAppPath(folder.getRoot().getPath());
        CacheProxy.init();
        assertFalse(CacheProxy.isConfiged);
        CacheProxy.put("a", "1");
        assertEquals("1", CacheProxy.get("a"));

        reset();
        init("<property name=\"algorithm\" value=\"xyz\"/>");
        CacheProxy.put("a", "1");
        // With an unknown algorithm, a get straight after a put returns null.
        assertNull(CacheProxy.get("a"));

        CacheProxy.destroy();
        writeConfig("");
        // Clearing isConfiged lets init read the rewritten valid config within the same test.
        CacheProxy.isConfiged = false;
        CacheProxy.init();
        CacheProxy.put("a", "1");
        assertEquals("1", CacheProxy.get("a"));
    }
}
