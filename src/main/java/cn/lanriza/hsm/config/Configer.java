/*
 * Each constant names a setting and carries its default text plus a marker class that decides
 * which as-method may read it. Reads go through Loader, so a system property or a value set there
 * overrides the default.
 */
package cn.lanriza.hsm.config;

@SuppressWarnings("ALL")
public enum Configer {


    HSM_SERVER_GROUP("", String.class),

    RESTART_TIMEOUT("0", MillisecondTimeInterval.class),

    /**
     * 报文头
     */
    MESSAGE_HEADER("12345678", byte[].class);

    private final String value;
    private final Class<?> clazz;

    /**
     * clazz is only a type tag checked by the as-methods; the setting itself is always kept and
     * read as text.
     */
    private <T> Configer(String value, Class<T> clazz) {
        this.value = value;
        this.clazz = clazz;
    }

    public int asInt() {
        // RESTART_TIMEOUT is the only constant whose marker passes here and in asLong. The
        // effective text is parsed, so the default "0" gives 0, and non-numeric text throws
        // NumberFormatException.
        if (Integer.class == clazz || MillisecondTimeInterval.class == clazz) {
            return Integer.parseInt(value());
        }
        throw new IllegalStateException("can not cast to Integer class instance.");
    }

    public String asString() {
        if (String.class == clazz) {
            return value();
        }
        throw new IllegalStateException("can not cast to String class instance.");
    }

    public boolean asBoolean() {
        if (Boolean.class == clazz) {
            String val = value();
            // Any text other than "0" counts as true, including an empty string.
            return !"0".equals(val);
        }
        throw new IllegalStateException("can not cast to Boolean class instance.");
    }

    public long asLong() {
        if (Long.class == clazz || MillisecondTimeInterval.class == clazz) {
            return Long.parseLong(value());
        }
        throw new IllegalStateException("can not cast to Long class instance.");
    }

    public byte[] asBytes() {
        if (byte[].class == clazz) {
            // getBytes() encodes with the platform default charset.
            return value().getBytes();
        }
        throw new IllegalStateException("can not cast to byte[] class instance.");
    }

    protected String value() {
        return Loader.getProperty(this);
    }

    /**
     * Returns the built-in default, not the effective value that value() resolves through Loader.
     */
    public String getValue() {
        return value;
    }

    /**
     * marker class for millisecond time intervals.
     */
    static final class MillisecondTimeInterval {
    }
}
