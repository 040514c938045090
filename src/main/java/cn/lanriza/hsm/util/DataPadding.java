package cn.lanriza.hsm.util;

import static cn.lanriza.hsm.util.Checker.checkArgument;
import static cn.lanriza.hsm.util.Checker.checkNotNull;

/**
 * 数据填充工具类.
 */
public final class DataPadding {
    private DataPadding() {
    }

    /**
     * 不填充数据.
     * 
     * @param data 原始数据
     * @return 被填充后的原始数据，即原始数据
     */
    public static byte[] encodeWithNoPadding(byte[] data) {
        return data;
    }

    /**
     * 不填充数据.
     * 
     * @param data 原始数据
     * @return 被去除填充后的原始数据，即原始数据
     */
    public static byte[] decodeWithNoPadding(byte[] data) {
        return data;
    }

    /**
     * 在原始数据长度后使用 LV0 填充数据.
     * 
     * @param data      原始数据，不能为 {@code null}
     * @param blockSize 每个 block 的字节大小，应为正值
     * @return 被填充后的原始数据
     */
    public static byte[] encodeWithLV0(byte[] data, int blockSize) {
        checkNotNull(data, "data must not be null.");
        checkArgument(blockSize > 0, "block size must be more than zero.");
        // Total is 4 length digits plus data, rounded up past the next multiple of blockSize, so
        // at least one pad byte is always added, e.g. 5 bytes, block 8: 9 + 8 - 1 = 16; 4 bytes,
        // block 8: a whole extra block, 16.
        int len = 4 + data.length + blockSize - (4 + data.length) % blockSize;
        // The length prefix is four decimal digits, so data is expected to be at most 9999 bytes;
        // the padding is blockSize ASCII '0' characters, always enough, and the surplus is cut off
        // at len.
        ByteBuffer buffer = new ByteBuffer("%04d", data.length).append(data)
                .append("%0" + blockSize + "d", 0);
        return buffer.subBytesToIndex(len);
    }

    /**
     * 从使用 LV0 填充的数据中获取原始数据.
     * 
     * @param data 被 LV0 填充的数据，不能为 {@code null}
     * @return 被去除填充后的原始数据
     */
    public static byte[] decodeWithLV0(byte[] data) {
        ByteBuffer buffer = new ByteBuffer(data);
        // The length is read as decimal text; bytes after 4 + len are ignored.
        int len = buffer.subInteger(0, 4);
        return buffer.subBytes(4, 4 + len);
    }

    /**
     * 在原始数据长度后使用 0x00 填充数据.
     * 
     * @param data      原始数据，不能为 {@code null}
     * @param blockSize 每个 block 的字节大小，应为正值
     * @return 被填充后的原始数据
     */
    public static byte[] encodeWith0x00(byte[] data, int blockSize) {
        checkNotNull(data, "data must not be null.");
        checkArgument(blockSize > 0, "block size must be more than zero.");
        // Adds 1 to blockSize bytes, e.g. 16 bytes with block 8 becomes 24.
        int len = data.length + blockSize - data.length % blockSize;

        //@formatter:off
        byte[] buffer = new byte[len];
        System.arraycopy(data, 0, buffer, 0, data.length); // 先把原始数据放进去
        // New Java arrays are already zero, so this loop only makes the padding explicit.
        for (int i = buffer.length - 1; i >= data.length; i--) {
            buffer[i] = 0x00;
        }
        return buffer;
        //@formatter:on
    }

    /**
     * 从使用 0x00 填充的数据中获取原始数据.
     * 
     * @param data 被 0x00 填充的数据，不能为 {@code null}
     * @return 被去除填充后的原始数据
     */
    public static byte[] decodeWith0x00(byte[] data) {
        int counts = 0;
        // Strips every trailing zero, including any that belonged to the original data.
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] == 0x00) {
                counts++;
            } else {
                break;
            }
        }
        int len = data.length - counts;
        byte[] buffer = new byte[len];
        System.arraycopy(data, 0, buffer, 0, len);
        return buffer;
    }

    /**
     * 在原始数据长度后使用 0x80 填充数据.
     * 
     * @param data      原始数据，不能为 {@code null}
     * @param blockSize 每个 block 的字节大小，应为正值
     * @return 被填充后的原始数据
     */
    public static byte[] encodeWith0x80(byte[] data, int blockSize) {
        checkNotNull(data, "data must not be null.");
        checkArgument(blockSize > 0, "block size must be more than zero.");
        int len = data.length + blockSize - data.length % blockSize;

        // @formatter:off
        byte[] buffer = new byte[len];
        System.arraycopy(data, 0, buffer, 0, data.length); // 先把原始数据放进去
        // len is always greater than data.length, so the 0x80 marker always fits right after the
        // data.
        buffer[data.length] = (byte) 0x80;
        for (int i = data.length + 1; i < len; i++) {
            buffer[i] = 0x00;
        }
        return buffer;
        //@formatter:on
    }

    /**
     * 从使用 0x80 填充的数据中获取原始数据.
     * 
     * @param data 被 0x80 填充的数据，不能为 {@code null}
     * @return 被去除填充后的原始数据
     */
    public static byte[] decodeWith0x80(byte[] data) {
        // 初始计数 1 用于去掉结尾 0x00 之前的那个 0x80 字节
        int counts = 1;
        for (int i = data.length - 1; i >= 0; i--) {
            if (data[i] == 0x00 || data[i] == 0x80) {
                counts++;
            } else {
                break;
            }
        }
        int len = data.length - counts;
        byte[] buffer = new byte[len];
        System.arraycopy(data, 0, buffer, 0, len);
        return buffer;
    }

    /**
     * 在原始数据长度后使用 PKCS#5 填充数据.
     * 
     * @param data      原始数据，不能为 {@code null}
     * @param blockSize 每个 block 的字节大小，应为正值
     * @return 被填充后的原始数据
     */
    public static byte[] encodeWithPKCS5(byte[] data, int blockSize) {
        checkNotNull(data, "data must not be null.");
        checkArgument(blockSize > 0, "block size must be more than zero.");
        // plen is 1 to blockSize, e.g. 13 bytes with block 8 gives plen 3 and three 0x03 bytes;
        // only the low 8 bits of plen are stored.
        int plen = blockSize - data.length % blockSize;
        int len = data.length + plen;

        // @formatter:off
        byte[] buffer = new byte[len];
        System.arraycopy(data, 0, buffer, 0, data.length); // 先把原始数据放进去
        for (int i = data.length; i < len; i++) {
            buffer[i] = (byte) plen;
        }
        return buffer;
        //@formatter:on
    }

    /**
     * 从使用 PKCS#5 填充的数据中获取原始数据.
     * 
     * @param data 被 PKCS#5 填充的数据，不能为 {@code null}
     * @return 被去除填充后的原始数据
     */
    public static byte[] decodeWithPKCS5(byte[] data) {
        int len = data[data.length - 1];
        byte[] buffer = new byte[data.length - len];
        System.arraycopy(data, 0, buffer, 0, data.length - len);
        return buffer;
    }
}
