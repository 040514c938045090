package cn.lanriza.hsm.util;

import static cn.lanriza.hsm.util.Checker.checkArgument;
import static cn.lanriza.hsm.util.Checker.checkNotNull;

/**
 * <p>
 * 字节组装类，将各种类型的数据转换为字节进行读取和拼接，并在读取后返回指定类型数据。
 * </p>
 */
public final class ByteBuffer {
    private byte[] bytes;

    /**
     * 创建一个空的 {@code ByteBuffer} 实例，构造好后可使用追加方法拼凑字节数据。
     */
    public ByteBuffer() {
        this.bytes = new byte[0];
    }

    /**
     * 从一个字节构造一个 ByteBuffer 实例。
     * 
     * @param bytes 字节数据
     */
    public ByteBuffer(byte[] bytes) {
        this.bytes = checkNotNull(bytes);
    }

    /**
     * 从一个对象构造一个 ByteBuffer 实例。<br>
     * <p>
     * 实际使用 {@link String#valueOf(Object)} 转换成{@link String}类型后取字节。
     * 
     * @param obj 字节数据
     */
    public ByteBuffer(Object obj) {
        checkNotNull(obj);
        this.bytes = String.valueOf(obj).getBytes();
    }

    /**
     * 从指定格式构造一个 ByteBuffer 实例。<br>
     * <p>
     * {@code format} 是遵循 {@link String#format(String, Object...)} 规范的格式化字符串。
     * 
     * @param format 字符串格式
     * @param args   格式化参数
     */
    public ByteBuffer(String format, Object... args) {
        checkNotNull(format);
        this.bytes = String.format(format, args).getBytes();
    }

    /**
     * 追加一段字节到当前缓存数据后面。
     * 
     * @param bytes 字节数据，不能为 {@code null}
     * @return 缓存器实例
     */
    public synchronized ByteBuffer append(byte[] bytes) {
        checkNotNull(bytes);
        // Each append builds a new array of the combined length and swaps it in, so this.bytes is
        // never written in place.
        byte[] newbytes = new byte[bytes.length + this.bytes.length];
        System.arraycopy(this.bytes, 0, newbytes, 0, this.bytes.length);
        System.arraycopy(bytes, 0, newbytes, this.bytes.length, bytes.length);
        this.bytes = newbytes;
        return this;
    }

    /**
     * 追加一个数据到当前缓存数据后面。
     * 
     * @param obj 对象
     * @return 缓存器实例
     */
    public ByteBuffer append(Object obj) {
        checkNotNull(obj);
        // getBytes() with no argument uses the platform default charset, not Constant.charset.
        byte[] bytes = String.valueOf(obj).getBytes();
        return this.append(bytes);
    }

    /**
     * 以 4 字节形式追加一个整数。 注意，只有一般整数输出应使用此方法。<br>
     * <p>
     * 如果是和硬件交互，一般需要把某种固定长度格式化为字符串后再追加过去。
     * 
     * @param integer 整数
     * @return 缓存器实例
     */
    public ByteBuffer appendWithInteger(final int integer) {
        byte[] res = new byte[4];
        // Big-endian, e.g. 0x01020304 gives bytes 01 02 03 04; the cast keeps the low 8 bits, so
        // the top shift needs no mask.
        res[0] = (byte) (integer >>> 24);
        res[1] = (byte) ((integer >>> 16) & 0xFF);
        res[2] = (byte) ((integer >>> 8) & 0xFF);
        res[3] = (byte) (integer & 0xFF);
        return this.append(res);
    }

    /**
     * 追加一个指定格式字符串到当前缓存数据后面。
     * 
     * @param format 字符串格式，不能为 {@code null}，{@link String#format(String, Object...)}
     * @param args   格式化参数
     * @return 缓存器实例
     */
    public ByteBuffer append(String format, Object... args) {
        checkNotNull(format);
        String str = String.format(format, args);
        byte[] bytes = str.getBytes();
        return this.append(bytes);
    }

    /**
     * 截取 {@code beginIndex} 到 {@code endIndex - 1} 位置的字节数据。
     * 
     * <p>
     * 即截取范围：[{@code beginIndex}, {@code endIndex})。
     * 
     * @param beginIndex 起始索引
     * @param endIndex   结束索引
     * @return 字节数组
     */
    public synchronized byte[] subBytes(int beginIndex, int endIndex) {
        checkArgument(beginIndex <= bytes.length && endIndex <= bytes.length, "out of index[beginIndex=%d, endIndex=%d]",
                beginIndex, endIndex);
        // Equal indices return an empty array without copying.
        if (beginIndex == endIndex) {
            return new byte[0];
        }
        byte[] bytes = new byte[endIndex - beginIndex];
        System.arraycopy(this.bytes, beginIndex, bytes, 0, endIndex - beginIndex);
        return bytes;
    }

    /**
     * 把从 {@code beginIndex} 开始到 {@code endIndex - 1} 的字节数据转换为整数形式。
     * 
     * @param beginIndex 起始索引
     * @param endIndex   结束索引
     * @return 整数
     */
    public int subInteger(int beginIndex, int endIndex) {
        byte[] len = subBytes(beginIndex, endIndex);
        // The bytes are parsed as decimal text, e.g. "0012" gives 12, so this does not read back
        // values written by appendWithInteger; non-digits throw NumberFormatException.
        return Integer.parseInt(new String(len));
    }

    /**
     * 获取 0 到 {@code index - 1} 位置的字节数据。
     * 
     * <p>
     * 即截取范围：[0, {@code index})。
     * 
     * @param index 结束索引
     * @return 字节数组
     */
    public byte[] subBytesToIndex(int index) {
        return subBytes(0, index);
    }

    /**
     * 获取 {@code index} 位置到最后的字节数据。
     * 
     * <p>
     * 即截取范围：[{@code index}, size)。
     * 
     * @param index 起始索引
     * @return 字节数组
     */
    public byte[] subBytesFromIndex(int index) {
        return subBytes(index, bytes.length);
    }

    /**
     * 获取目前缓存字节数据长度。
     * 
     * @return 字节数据长度
     */
    public synchronized int length() {
        return bytes.length;
    }

    /**
     * 获取当前缓存字节数据。
     * 
     * @return 字节数组
     */
    public synchronized byte[] toBytes() {
        // Returns the current backing array, not a copy; later appends replace it rather than
        // change it.
        return bytes;
    }
}
