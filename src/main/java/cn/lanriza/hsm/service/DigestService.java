/*
 * Computes digests on the device. Through cmdM8 it computes SM3 over plain data, or over a public
 * key, a user identifier and data. Through cmdTO it computes a digest chosen by a numeric
 * identifier. Each method length-prefixes its variable inputs with four decimal digits and returns
 * the first response field.
 */
package cn.lanriza.hsm.service;

import cn.lanriza.hsm.command.Commands;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Checker;
import cn.lanriza.hsm.util.Hex;

/**
 * 摘要算法
 */
public final class DigestService {

    private DigestService() {
    }

    /**
     * 摘要数据
     *
     * @param data 数据
     * @return 摘要值
     */
    public static byte[] hashWithSM3(byte[] data) {
        Checker.checkNotNull(data, "data must not be null.");
        // Prefix 13 is sent for plain data, so 5 bytes of data give 130005 followed by the bytes.
        ByteBuffer buffer = new ByteBuffer("13%04d", data.length).append(data);

        return Commands.cmdM8.execute(buffer).get(0);
    }

    /**
     * 结合公钥与用户标识计算SM3摘要
     *
     * @param pk     sm2 公钥（64字节）
     * @param userid 用户标识
     * @param data   数据
     * @return 摘要值
     */
    public static byte[] hashWithSM3(byte[] pk, byte[] userid, byte[] data) {
        // The public key must be exactly 64 bytes, because it is written without a length prefix.
        Checker.checkArgument(pk != null && (pk.length == 64), "illegal public key:%s", Hex.encode(pk));
        Checker.checkNotNull(userid, "user id must not be null.");
        Checker.checkNotNull(data, "data must not be null.");

        // Prefix 33 is followed by the bare key, then the user id and the data, each with its own
        // four-digit length.
        ByteBuffer buffer = new ByteBuffer("33").append(pk)
                .append("%04d", userid.length).append(userid)
                .append("%04d", data.length).append(data);

        return Commands.cmdM8.execute(buffer).get(0);
    }

    /**
     * 摘要算法选择
     *
     * @param hashID 摘要算法标识（0-5）
     * @param data   数据
     * @return 摘要值
     */
    public static byte[] hashDataBlock(int hashID, byte[] data) {
        Checker.checkArgument(hashID >= 0 && hashID <= 5, "illegal hash id:%d", hashID);
        Checker.checkNotNull(data, "data must not be null.");

        // hashID is a single digit placed before the length, so id 2 with 20 bytes gives 20020 and
        // then the data.
        ByteBuffer buffer = new ByteBuffer("%d%04d", hashID, data.length).append(data);

        return Commands.cmdTO.execute(buffer).get(0);
    }
}
