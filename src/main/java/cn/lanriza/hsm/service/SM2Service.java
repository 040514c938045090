/*
 * Builds request buffers for SM2 key generation, signing and verification and sends them as
 * commands K1, K3 and K4. A key argument of exactly 4 bytes is taken as a key index through
 * ServiceUtil.getIndex. Any other key is sent inline after the "99" marker and a 4-digit length.
 * Signing and verifying each have two forms: "01" carries 32-byte data alone, and "02" carries a
 * user id followed by the data. The verify methods return true once cmdK4.execute returns without
 * throwing.
 */
package cn.lanriza.hsm.service;

import static cn.lanriza.hsm.util.Checker.checkArgument;
import static cn.lanriza.hsm.util.Checker.checkNotNull;

import cn.lanriza.hsm.command.Commands;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Hex;

import java.util.List;

/**
 * SM2非对称密码服务类 
 *
 */
public final class SM2Service {

    /**
     * The 32-byte unit is the length of data in the "01" forms and half the length of a signature
     * or inline public key (64 bytes).
     */
    private static final int SM2_SIZE_BLOCK = 32;

    private SM2Service() {}

    /**
     * 产生SM2密钥对
     */
    public static List<byte[]> gennerateKeypair(int keypairType, boolean extendsIndex, int index) {
        checkArgument(keypairType >= 0 && keypairType <= 3, "illeal keypair type:%d", keypairType);

        if (extendsIndex) {
            checkArgument(index >= 0 && index <= 1024, "illegal index:%d", index);
        } else {
            checkArgument(index >= 0 && index <= 20, "illegal index:%d", index);
        }

        // Example: type 2, extended, index 7 builds "02562K0007"; type 1, standard, index 3 builds
        // "0256103".
        ByteBuffer buffer = new ByteBuffer("0256%d%s", keypairType, (extendsIndex ? "K" : ""));

        buffer = extendsIndex
                ? buffer.append("%04d", index)
                : buffer.append("%02d", index);

        return Commands.cmdK1.execute(buffer);
    }

    public static byte[] signWithSM2(byte[] vk, byte[] data) {
        checkArgument(data != null && data.length == SM2_SIZE_BLOCK, "illegal data:%s", Hex.encode(data));

        int index = ServiceUtil.getIndex(vk);

        // Index -1 means the key bytes themselves are sent; a 4-byte index outside 0 to 20 is
        // rejected.
        checkArgument(index >= -1 && index <= 20, "illegal key index :%d", index);

        ByteBuffer buffer = index == -1
                ? new ByteBuffer("99%04d", vk.length).append(vk)
                : new ByteBuffer("%02d", index);

        // For 32-byte data this appends "010032" and then the data.
        buffer.append("01%04d", data.length).append(data);

        return Commands.cmdK3.execute(buffer).get(0);
    }

    public static byte[] signWithSM2(byte[] vk, byte[] userid, byte[] data) {
        checkNotNull(userid, "user id must not be null.");
        checkNotNull(data, "user id must not be null.");

        int index = ServiceUtil.getIndex(vk);

        checkArgument(index >= -1 && index <= 20, "illegal key index :%d", index);

        ByteBuffer buffer = index == -1
                ? new ByteBuffer("99%04d", vk.length).append(vk)
                : new ByteBuffer("%02d", index);

        // Example: a 16-byte user id and 100-byte data append "020016" + id + "0100" + data.
        buffer.append("02%04d", userid.length).append(userid).append("%04d", data.length).append(data);

        return Commands.cmdK3.execute(buffer).get(0);
    }

    public static boolean verfyWithSM2(byte[] pk, byte[] sign, byte[] data) {
        checkArgument(sign != null && sign.length == SM2_SIZE_BLOCK * 2, "illegal sign:%s", Hex.encode(sign));
        checkArgument(data != null && data.length == SM2_SIZE_BLOCK, "illegal data:%s", Hex.encode(data));

        int index = ServiceUtil.getIndex(pk);

        checkArgument(index >= -1 && index <= 20, "illegal key index :%d", index);

        if (index == -1) {
            // An inline public key must be exactly 64 bytes.
            checkArgument(pk.length == SM2_SIZE_BLOCK * 2, "illegal public key:%s", Hex.encode(pk));
        }

        ByteBuffer buffer = index == -1
                ? new ByteBuffer("99%04d", pk.length).append(pk)
                : new ByteBuffer("%02d", index);

        // The raw signature follows the key field and precedes the mode marker.
        buffer.append(sign).append("01%04d", data.length).append(data);

        Commands.cmdK4.execute(buffer);

        return true;
    }

    public static boolean verifyWithSM2(byte[] pk, byte[] sign, byte[] userid, byte[] data) {
        checkNotNull(userid, "user id must not be null.");
        checkNotNull(data, "data must not be null.");
        checkArgument(sign != null && sign.length == SM2_SIZE_BLOCK * 2, "illegal sign:%s", Hex.encode(sign));

        int index = ServiceUtil.getIndex(pk);

        checkArgument(index >= -1 && index <= 20, "illegal key index :%d", index);

        if (index == -1) {
            checkArgument(pk.length == SM2_SIZE_BLOCK * 2, "illegal public key:%s", Hex.encode(pk));
        }

        ByteBuffer buffer = index == -1
                ? new ByteBuffer("99%04d", pk.length).append(pk)
                : new ByteBuffer("%02d", index);

        // Same layout as the "02" signing request, with the signature between key field and mode.
        buffer.append(sign).append("02%04d", userid.length).append(userid).append("%04d", data.length).append(data);

        Commands.cmdK4.execute(buffer);

        return true;
    }
}
