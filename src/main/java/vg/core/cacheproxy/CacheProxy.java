/*
 * Keeps one process-wide cache4j SynchronizedCache behind static methods, configured from an XML
 * file through jconfig, with log4j set up from a properties file. Callers may first call
 * setAppPath, then init, which reads the "vgcache" settings into the static fields and builds the
 * cache from them; destroy clears the cache and drops it. put, remove and removeContains update
 * the cache together with a parallel list of key/description maps, which getListCache exposes.
 * Every operation catches and logs its own exceptions, so a call made before init or after destroy
 * logs an error instead of throwing.
 */
package vg.core.cacheproxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.cache4j.impl.CacheConfigImpl;
import net.sf.cache4j.impl.SynchronizedCache;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jconfig.Configuration;
import org.jconfig.ConfigurationManager;
import org.jconfig.handler.XMLFileHandler;

public class CacheProxy {

    private static Logger log = Logger.getLogger(CacheProxy.class);
    /**
     * Relative paths, resolved against the working directory unless setAppPath prefixes them.
     */
    public static String logConfig = "conf/log4j.properties";
    public static String configUrl = "conf/config.xml";
    public static boolean isConfiged = false;
    public static boolean isDebug = false;
    private static SynchronizedCache cache = null;
    // key/description pairs of every entry put into the cache
    private static List<Map<String, String>> cacheKeys = null;
    private static String cacheId = "Alome";
    private static String cacheDesc = "Cache For Alome Project";
    /**
     * Defaults, kept when a setting is absent or the config file fails to load.
     */
    private static long timeToLive = 300000;
    private static long idleTime = 60000;
    private static long maxMemorySize = 10000000;
    private static int maxSize = 1000000;
    private static String type = "synchronized";
    private static String algorithm = "lru";
    private static String reference = "strong";

    /**
     * Must run before init, which reads both paths; each call prepends again rather than
     * replacing, so it is meant to be called once.
     */
    public static void setAppPath(String appPath) {
        configUrl = appPath + "/" + configUrl;
        logConfig = appPath + "/" + logConfig;
    }

    public static void init() {

        // The file is read only once; a failed load leaves isConfiged false so the next init
        // retries, while fields parsed before the failure keep their new values.
        if (!isConfiged) {
            PropertyConfigurator.configure(logConfig);
            File file = new File(configUrl);
            XMLFileHandler xmlFileHandler = new XMLFileHandler();
            xmlFileHandler.setFile(file);
            try {
                log.debug("Trying to load file config");
                ConfigurationManager.getInstance().load(xmlFileHandler, "vgcache");
                Configuration conf = ConfigurationManager.getConfiguration("vgcache");
                log.debug("File config successfully processed");
                isDebug = Boolean.parseBoolean(conf.getProperty("isDebug", "false", "vgcache"));
                cacheId = conf.getProperty("cacheId", "Alome", "vgcache");
                cacheDesc = conf.getProperty("cacheDesc", "Cache For Alome Project", "vgcache");
                timeToLive = conf.getIntProperty("timeToLive", 300000, "vgcache");
                idleTime = conf.getIntProperty("idleTime", 60000, "vgcache");
                maxMemorySize = conf.getIntProperty("maxMemorySize", 10000000, "vgcache");
                maxSize = conf.getIntProperty("maxSize", 1000000, "vgcache");
                type = conf.getProperty("type", "synchronized", "vgcache");
                algorithm = conf.getProperty("algorithm", "lru", "vgcache");
                reference = conf.getProperty("reference", "strong", "vgcache");
                isConfiged = true;
            } catch (Exception e) {
                log.error("Can not load file config!");
                log.error(e);
            }
        }

        // The cache is built only when absent, so repeated init calls reuse it, and an init after
        // destroy builds a fresh one from the current field values.
        if (cache==null)
        {
            System.out.println("cache.init");
            cache = new SynchronizedCache();
            CacheConfigImpl cacheConfig =
                    new CacheConfigImpl(cacheId, cacheDesc, timeToLive, idleTime, maxMemorySize, maxSize, type, algorithm,
                    reference);
            try {
                cache.setCacheConfig(cacheConfig);
                // The key list is created only after the cache accepts its config, so a config
                // failure leaves cacheKeys unset.
                cacheKeys = new ArrayList<Map<String, String>>();
            } catch (Exception e) {
                log.error("Can not init cache!");
                log.error(e);
            }
        }
    }

    /**
     * If the cache is already null, clear throws, and that exception is caught and logged.
     */
    public static void destroy() {
        try {


            System.out.println("cache.destroy");
            cacheKeys = null;
            cache.clear();
            cache = null;

        } catch (Exception e) {
            log.error("Can not destroy cache!");
            log.error(e);
        }
    }

    public static void put(String key, Object data) {
        put(key, data, key);
    }

    /**
     * Synchronized on the class, so the cache write and the key-list update happen together with
     * remove and removeContains.
     */
    public static synchronized void put(String key, Object data, String keyDesc) {
        try {
            if (isDebug) {
                log.info("Cache.put: " + key);
            }
            long startTime = System.currentTimeMillis();
            cache.put(key, data);
            Map<String, String> map = new HashMap<String, String>();
            map.put("key", key);
            map.put("desc", keyDesc);
            // HashMap equality compares contents, so putting "a" twice with description "x"
            // records it once, but putting "a" with "x" and then with "y" records two entries.
            if (!cacheKeys.contains(map)) {
                cacheKeys.add(map);
            }
            long endTime = System.currentTimeMillis();
            if (isDebug) {
                log.info("Total: " + (endTime - startTime) + " milliseconds");
            }
        } catch (Exception e) {
            log.error("Can not put cache!");
            log.error(e);
        }
    }

    /**
     * Not synchronized, and returns null when the lookup throws, for example before init.
     */
    public static Object get(String key) {
        Object data = null;
        try {
            if (isDebug) {
                log.info("Cache.get: " + key);
            }
            long startTime = System.currentTimeMillis();
            data = cache.get(key);
            long endTime = System.currentTimeMillis();
            if (isDebug) {
                log.info("Total: " + (endTime - startTime) + " milliseconds");
            }
        } catch (Exception e) {
            log.error("Can not get cache!");
            log.error(e);
        }
        return data;
    }

    public static synchronized void remove(String key) {
        try {
            cache.remove(key);
            String strKey;
            Map<String, String> map;
            // Every tracked entry for the key is dropped, through the iterator so the loop goes on.
            for (Iterator<Map<String, String>> iterator = cacheKeys.iterator(); iterator.hasNext(); ) {
                map = iterator.next();
                strKey = map.get("key");
                if (strKey.equals(key)) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            log.error("Can not remove cache!");
            log.error(e);
        }
    }

    /**
     * Matches by substring, so "user" drops both "user:1" and "poweruser", and an empty string
     * drops every tracked key.
     */
    public static synchronized void removeContains(String key) {
        try {
            String strKey;
            Map<String, String> map;
            // Walking backwards by index means removing element i never shifts an element still to
            // be visited.
            for (int i = cacheKeys.size() - 1; i >= 0; i--) {
                map = cacheKeys.get(i);
                strKey = map.get("key");
                if (strKey.contains(key)) {
                    cache.remove(strKey);
                    cacheKeys.remove(i);
                }
            }
        } catch (Exception e) {
            log.error("Can not remove cache!");
            log.error(e);
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes; iteration is not
     * synchronized with put or remove, and the result is null before init or after destroy.
     */
    public static List<Map<String, String>> getListCache() {
        return cacheKeys;
    }
}
