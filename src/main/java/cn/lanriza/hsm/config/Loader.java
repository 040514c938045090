/*
 * Holds process-wide configuration in two static concurrent maps: setting text keyed by Configer
 * constant name, and one HSM server group. Configer reads resolve through getProperty, which tries
 * a JVM system property of the same name first, then a value set here, then the constant's
 * default. The server group must be loaded before getHSMServers or getResponder is called.
 */
package cn.lanriza.hsm.config;

import cn.lanriza.hsm.server.HSMServerGroup;
import cn.lanriza.hsm.server.Responder;
import cn.lanriza.hsm.util.Checker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 配置加载器
 */
public final class Loader {

    private static final Map<String, String> config = new ConcurrentHashMap<>();
    private static final Map<String, HSMServerGroup> servers = new ConcurrentHashMap<>();

    /**
     * 设置服务器组
     *
     * @param serverGroup group
     */
    public static void loadHSMServers(HSMServerGroup serverGroup) {
        Checker.checkNotNull(serverGroup, "server group must not be null.");
        // The key is the constant name "HSM_SERVER_GROUP", so only one group is held and a second
        // call replaces the earlier one.
        servers.put(Configer.HSM_SERVER_GROUP.toString(), serverGroup);
    }

    public static HSMServerGroup getHSMServers() {
        HSMServerGroup group = servers.get(Configer.HSM_SERVER_GROUP.toString());
        // A group that was never loaded, or one with no servers, fails with an Error rather than
        // an exception.
        if(group == null || group.size() == 0) {
            throw new ExceptionInInitializerError("please configure at least one HSM server, use method : Loader#loadHSMServers(HSMServerGroup )");
        }
        return group;
    }

    public static Responder getResponder() {
        // The loaded group itself serves as the Responder.
        return getHSMServers();
    }

    public static void setProperty(Configer item, String value) {
        // A null value stores the constant's default instead, which also keeps nulls out of the
        // ConcurrentHashMap.
        setProperty(item.toString(), (value != null) ? value : item.getValue());
    }

    public static String getProperty(Configer item) {
        return getProperty(item.toString(), item.getValue());
    }

    private static void setProperty(String name, String value) {
        config.put(name, value);
    }

    private static String getProperty(String name, String def) {
        String prop = null;
        try {
            prop = System.getProperty(name);
        } catch (SecurityException e) {
        }
        if (prop == null) {
            prop = config.get(name);
        }
        return (prop != null) ? prop : def;
    }
}
