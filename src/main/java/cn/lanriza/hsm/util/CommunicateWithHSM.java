/*
 * Sends a byte request to an HSM and returns its reply as a string. communicateWithASC encodes and
 * decodes with Constant.charset, communicateWithHex converts through Hex, and both pass the bytes
 * to communicate, which builds a fresh HSMServer on each call.
 */
package cn.lanriza.hsm.util;

import cn.lanriza.hsm.server.HSMServer;

import java.io.IOException;

/**
 * <p>
 * 直接发送给HSM的信息
 * </p>
 *
 */
public final class CommunicateWithHSM {
    private final String ip;
    private final int port;

    /**
     * @param ip   对方服务器地址
     * @param port 对方服务器端口
     */
    public CommunicateWithHSM(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    /**
     * 发送ASC格式内容到HSM
     *
     * @param message 需要发送的数据
     * @return 返回的结果，出错时为异常信息
     */
    public String communicateWithASC(String message) {
        try {
            byte[] msg = message.getBytes(Constant.charset);
            byte[] ret = communicate(msg);
            return new String(ret, Constant.charset);
        } catch (Exception e) {
            // Failures are returned, not thrown, so the caller receives the exception message in
            // place of a reply.
            return e.getMessage();
        }
    }

    /**
     * 发送HEX格式内容到HSM
     *
     * @param hexMsg 需要发送的数据
     * @return 返回的结果，出错时为异常信息
     */
    public String communicateWithHex(String hexMsg) {
        try {
            byte[] msg = Hex.decode(hexMsg);
            byte[] ret = communicate(msg);
            return Hex.encode(ret);
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private byte[] communicate(byte[] message) throws IOException {
        // No connection object is kept between calls.
        HSMServer server = new HSMServer(this.ip, this.port, 3000);
        return server.response(message);
    }
}
