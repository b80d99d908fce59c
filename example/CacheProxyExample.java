import vg.core.cacheproxy.CacheProxy;

public class CacheProxyExample {

    public static void main(String[] args) {
        CacheProxy.init();
        // conf/config.xml leaves isDebug off; turned on here so each put and get is logged.
        CacheProxy.isDebug = true;
        CacheProxy.put("user:1", "Alice");
        CacheProxy.put("order:7", 42, "Order seven");
        System.out.println("user:1 = " + CacheProxy.get("user:1"));
        System.out.println("order:7 = " + CacheProxy.get("order:7"));
        System.out.println("Keys: " + CacheProxy.getListCache());
        CacheProxy.removeContains("user");
        System.out.println("Keys after removeContains(\"user\"): " + CacheProxy.getListCache());
        CacheProxy.destroy();
    }
}
