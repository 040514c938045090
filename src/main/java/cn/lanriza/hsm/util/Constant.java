/*
 * Holds shared constants: time-unit factors, the UTF-8 charset name used for byte and string
 * conversion, and message frame lengths. The frame lengths come from the configured message
 * header, so the minimum received length is the header length plus 2 command bytes plus 2
 * error-code bytes; a 4-byte header gives 8.
 */
package cn.lanriza.hsm.util;

import cn.lanriza.hsm.config.Configer;

/**
 * <p>
 * 常用固定常量.
 * </p>
 *
 */
public final class Constant {

    /**
     * 时间转换常量（小时）.
     */
    public static final long hours = 24L;

    /**
     * 时间转换常量（分钟）.
     */
    public static final long minutes = 60L;

    /**
     * 时间转换常量（秒）.
     */
    public static final long secondes = 60L;

    /**
     * 时间转换常量（毫秒）.
     */
    public static final long milliseconds = 1000L;

    /**
     * byte 数组和字符串之间转换的默认字符集编码.
     */
    public static final String charset = "UTF-8";

    private Constant() {
    }

    /**
     * 报文头
     */
    public static final byte[] message_header = Configer.MESSAGE_HEADER.asBytes();
    /**
     * 命令长度.
     */
    public static final int command_length = 2;

    /**
     * 错误码长度.
     */
    public static final int error_code_length = 2;

    /**
     * 消息头报文长度.
     */
    public static final int msg_header_length = message_header.length;

    /**
     * 接收到的消息最小长度（消息头+命令长度+错误码）.
     */
    public static final int recvmsg_min_length = msg_header_length + command_length + error_code_length;

}
