/*
 * Wraps SM4 encryption and decryption in ECB and CBC modes as E0 commands. Each method first
 * normalises the key with SecretKeyScheme.SM4.paddingKey, then requires a key string of 33
 * characters (16 * 2 + 1) and input whose length is a multiple of 16 bytes. The ECB methods return
 * only the first response field. The CBC methods return the whole response list.
 */
package cn.lanriza.hsm.service;

import static cn.lanriza.hsm.util.Checker.checkArgument;

import cn.lanriza.hsm.command.Commands;
import cn.lanriza.hsm.enumeration.SecretKeyScheme;
import cn.lanriza.hsm.enumeration.SecretKeyType;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Hex;

import java.util.List;

/**
 * SM4对称密钥服务类 
 *
 */
public final class SM4Service {

    private static final int SM4_KEY_SIZE = 16;

    private SM4Service() {}

    public static byte[] encryptWithECB(SecretKeyType type, String key, byte[] data) {
    	key = SecretKeyScheme.SM4.paddingKey(key);
    	
        checkArgument(key.length() == SM4_KEY_SIZE * 2 + 1, "illegal key:%s", key);
        checkArgument(data != null && (data.length % SM4_KEY_SIZE == 0), "illegal data:%s", Hex.encode(data));

        // The header is "041" for ECB encryption ("051" decryption, "042"/"052" for CBC), then 0
        // for a ZEK key or 1 for any other type, the key, eight zeros and the data length as three
        // uppercase hex digits; e.g. 32 bytes gives "020".
        ByteBuffer buffer = new ByteBuffer("041%d%s00000000%03X", type == SecretKeyType.ZEK ? 0 : 1, key,
                data.length).append(data);

        return Commands.cmdE0.execute(buffer).get(0);
    }

    public static byte[] decryptWithECB(SecretKeyType type, String key, byte[] ciphertext) {
    	key = SecretKeyScheme.SM4.paddingKey(key);
    	
        checkArgument(key.length() == SM4_KEY_SIZE * 2 + 1, "illegal key:%s", key);
        checkArgument(ciphertext != null && ciphertext.length % SM4_KEY_SIZE == 0, "illegal ciphertext:%s", Hex.encode(ciphertext));

        ByteBuffer buffer = new ByteBuffer("051%d%s00000000%03X", type == SecretKeyType.ZEK ? 0 : 1, key,
                ciphertext.length).append(ciphertext);

        return Commands.cmdE0.execute(buffer).get(0);
    }

    public static List<byte[]> encryptWithCBC(SecretKeyType type, String key, String iv, byte[] data) {
    	key = SecretKeyScheme.SM4.paddingKey(key);
    	
        checkArgument(key.length() == SM4_KEY_SIZE * 2 + 1, "illegal key:%s", key);
        // The IV must be given as a 32-character string.
        checkArgument(iv != null && iv.length() == SM4_KEY_SIZE * 2, "illegal iv:%s", Hex.encode(iv));
        checkArgument(data != null && (data.length % SM4_KEY_SIZE == 0), "illegal data:%s", Hex.encode(data));

        // In CBC the IV is placed between the eight zeros and the length field.
        ByteBuffer buffer = new ByteBuffer("042%d%s00000000", type == SecretKeyType.ZEK ? 0 : 1, key)
                .append(iv).append("%03X", data.length).append(data);

        return Commands.cmdE0.execute(buffer);
    }

    public static List<byte[]> decryptWithCBC(SecretKeyType type, String key, String iv, byte[] ciphertext) {
    	key = SecretKeyScheme.SM4.paddingKey(key);
    	
        checkArgument(key.length() == SM4_KEY_SIZE * 2 + 1, "illegal key:%s", key);
        checkArgument(iv != null && iv.length() == SM4_KEY_SIZE * 2, "illegal iv:%s", Hex.encode(iv));
        checkArgument(ciphertext != null && ciphertext.length % SM4_KEY_SIZE == 0, "illegal ciphertext:%s", Hex.encode(ciphertext));

        ByteBuffer buffer = new ByteBuffer("052%d%s00000000", type == SecretKeyType.ZEK ? 0 : 1, key)
                .append(iv).append("%03X", ciphertext.length).append(ciphertext);

        return Commands.cmdE0.execute(buffer);
    }
}
