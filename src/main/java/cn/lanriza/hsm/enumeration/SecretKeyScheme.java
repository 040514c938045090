/*
 * Maps each key scheme to the one-letter prefix placed before a hex key and to the key's hex
 * length, and adds that prefix to keys. paddingKey depends on the constant: SM4, SM1, DES and AES
 * override it, and the others throw IllegalStateException. algorithmType works the other way,
 * choosing a family constant from the first letter of a key that already has its prefix. getBits
 * looks up a length by prefix.
 */
package cn.lanriza.hsm.enumeration;

import cn.lanriza.hsm.util.Checker;

/**
 * 密钥方案
 * <p>
 * <b>密钥方案列表</b>
 * <pre>
 * S 表示国密算法 SM4
 * P 表示国密算法 SM1
 * Z 表示 SINGLE DES
 * X 表示 DOUBLE LENGTH KEY (TDES)
 * Y	表示 TRIPLE LENGTH KEY (TDES)
 * L 表示 AES algorithm (KEY LENGTH 128bits)
 * N 表示 AES algorithm (KEY LENGTH 192bits)
 * R 表示 AES algorithm (KEY LENGTH 256bits)
 * </pre>
 * <p>
 */
public enum SecretKeyScheme {

    /**
     * Accepts a bare 32-character key and prefixes it, so 32 hex characters become "S" plus the
     * key (33 characters). A 33-character key is returned only if it already starts with S.
     */
    SM4("S", 32) {
        @Override
        public String paddingKey(final String k) {
            Checker.checkNotNull(k, "SM4 key must not be null.");
            switch (k.length()) {
                case 32:
                    return new StringBuilder("S").append(k).toString();
                case 33:
                    Checker.checkArgument(k.startsWith("S"), new StringBuilder("illegal SM4 Key=").append(k).toString());
                    return k;
                default:
                    throw new IllegalArgumentException(new StringBuilder("SM4 key=").append(k).toString());
            }
        }
    },
    SM1("P", 32) {
        @Override
        public String paddingKey(final String k) {
            Checker.checkNotNull(k, "SM1 key must not be null.");
            // For SM1, a 32-character key comes back unchanged with no prefix, a 3-character value
            // gets P added, and a 4-character value must already start with P.
            switch (k.length()) {
                case 32:
                    return k;
                case 3:
                    return new StringBuilder("P").append(k).toString();
                case 4:
                    Checker.checkArgument(k.startsWith("P"), new StringBuilder("illegal SM1 Key=").append(k).toString());
                    return k;
                default:
                    throw new IllegalArgumentException(new StringBuilder("SM1 key=").append(k).toString());
            }

        }
    },
    /**
     * The fixed-length DES and AES constants keep the throwing base paddingKey, so padding goes
     * through DES or AES.
     */
    DES64("Z", 16),
    DES128("X", 32),
    DES192("Y", 48),

    /**
     * DES has an empty prefix and zero length and picks the prefix from the key length: 16 gives
     * Z, 32 gives X, 48 gives Y. A length one greater means the key already carries a prefix, and
     * that letter is checked.
     */
    DES("", 0) {
        @Override
        public String paddingKey(final String k) {
            Checker.checkNotNull(k, "DES key must not be null.");
            switch (k.length()) {
                case 16: return new StringBuilder("Z").append(k).toString();
                case 17: Checker.checkArgument(k.startsWith("Z"), "illegal DES64 key:" + k); return k;
                case 32: return new StringBuilder("X").append(k).toString();
                case 33: Checker.checkArgument(k.startsWith("X"), "illegal DES128 key:" + k); return k;
                case 48: return new StringBuilder("Y").append(k).toString();
                case 49: Checker.checkArgument(k.startsWith("Y"), "illegal DES192 key:" + k); return k;
                default: throw new IllegalArgumentException(new StringBuilder("DES key=").append(k).toString());
            }
        }
    },

    AES128("L", 32),
    AES192("N", 48),
    AES256("R", 64),
    AES("", 0) {
        @Override
        public String paddingKey(final String k) {
            Checker.checkNotNull(k, "AES key must not be null.");
            // A 32-character key gets L here but would get S from SM4 and X from DES, so the
            // constant you call decides the scheme.
            switch (k.length()) {
                case 32: return new StringBuilder("L").append(k).toString();
                case 33: Checker.checkArgument(k.startsWith("L"), "illegal AES128 key:" + k); return k;
                case 48: return new StringBuilder("N").append(k).toString();
                case 49: Checker.checkArgument(k.startsWith("N"), "illegal AES192 key:" + k); return k;
                case 64: return new StringBuilder("R").append(k).toString();
                case 65: Checker.checkArgument(k.startsWith("R"), "illegal AES256 key:" + k); return k;
                default: throw new IllegalArgumentException(new StringBuilder("AES key=").append(k).toString());
            }
        }
    };

    private final String scheme; // 加密方案头，前缀
    private final int bytes; // key 长度，按十六进制字符数计

    private SecretKeyScheme(final String scheme, final int bytes) {
        this.scheme = scheme;
        this.bytes = bytes;
    }

    /**
     * 根据密钥方案名称获取密钥长度
     *
     * @param scheme 密钥方案名称
     * @return 密钥的十六进制字符长度
     * @throws IllegalArgumentException 密钥方案错
     */
    public static int getBits(final String scheme) {
        // The first match in declaration order wins. DES and AES both have an empty prefix, so
        // getBits("") returns DES's 0. getBits("X") gives 32, and a null argument matches nothing
        // and throws.
        for (SecretKeyScheme keyScheme : values()) {
            if (keyScheme.getScheme().equals(scheme)) {
                return keyScheme.bytes;
            }
        }
        throw new IllegalArgumentException(new StringBuilder("no such key scheme:").append(scheme).toString());
    }

    public static SecretKeyScheme algorithmType(String k) {
        // Only odd lengths count as prefixed, since a key is one letter plus an even number of hex
        // characters. For example, "X" plus 32 characters is 33 long and maps to DES. Null, empty
        // or even-length keys reach the final throw. P is not among the checked letters, so an SM1
        // key throws "undefined key scheme".
        if (k != null && ((k.length() % 2) != 0)) {
            final String flag = k.substring(0, 1);
            if ("S".equals(flag)) {
                return SM4;
            } else if ("Z".equals(flag) || "X".equals(flag) || "Y".equals(flag)) {
                return DES;
            } else if ("L".equals(flag) || "N".equals(flag) || "R".equals(flag)) {
                return AES;
            } else {
                throw new IllegalArgumentException(new StringBuilder("undefined key scheme:").append(flag).toString());
            }
        }
        throw new IllegalArgumentException(new StringBuilder("illegal key without key scheme:").append(k).toString());
    }

    /**
     * 根据密钥方案补全密钥的方案前缀
     *
     * @param k 原密钥
     * @return 密钥
     */
    public String paddingKey(final String k) {
        // This base version is used by every constant that does not override it.
        throw new IllegalStateException("can not support.");
    }

    public String getScheme() {
        return scheme;
    }
}
