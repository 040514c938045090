package cn.lanriza.hsm.util;

/**
 * <p>
 * 十六进制编码工具类.
 * </p>
 * 编码输出大写十六进制字符串，解码大小写均可。
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    /**
     * 把字节数据编码为十六进制字符串.
     *
     * @param data 字节数据
     * @return 十六进制字符串，{@code data} 为 {@code null} 时返回 {@code null}
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = DIGITS[(data[i] >>> 4) & 0x0F];
            out[i * 2 + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * 把字符串的字节编码为十六进制字符串.
     *
     * @param str 字符串
     * @return 十六进制字符串，{@code str} 为 {@code null} 时返回 {@code null}
     */
    public static String encode(String str) {
        return str == null ? null : encode(str.getBytes());
    }

    /**
     * 把十六进制字符串解码为字节数据.
     *
     * @param hex 十六进制字符串，长度应为偶数
     * @return 字节数据
     * @throws IllegalArgumentException 非法的十六进制字符串
     */
    public static byte[] decode(String hex) {
        Checker.checkArgument(hex != null && hex.length() % 2 == 0, "illegal hex:%s", hex);
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            Checker.checkArgument(high >= 0 && low >= 0, "illegal hex:%s", hex);
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
