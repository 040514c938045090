/*
 * Builds AES encryption and decryption requests for the cmdE0 command and returns the fields it
 * answers with. Each method first replaces the key with the result of
 * SecretKeyScheme.AES.paddingKey. It then checks that the data is a whole number of 16-byte
 * blocks. Next it writes a header, the key, a fixed 00000000 field, the IV for CBC, a hex length
 * and the raw data into a ByteBuffer. ECB methods return only the first response field; CBC
 * methods return the whole list.
 */
package cn.lanriza.hsm.service;

import cn.lanriza.hsm.command.Commands;
import cn.lanriza.hsm.enumeration.SecretKeyScheme;
import cn.lanriza.hsm.enumeration.SecretKeyType;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Checker;
import cn.lanriza.hsm.util.Hex;

import java.util.List;

public final class AESService {

    private AESService() {
    }

    /**
     * Block size in bytes: every data length must be a multiple of it, and the IV string must be
     * twice as long, 32 characters.
     */
    private static final int AES_BLOCK_SIZE = 16;

    /**
     * 使用电子密码本模式（ECB）进行AES加密
     *
     * @param type 密钥类型
     * @param key  加密密钥
     * @param data 数据
     * @return 加密后的数据
     */
    public static byte[] encryptWithECB(SecretKeyType type, String key, byte[] data) {
        key = SecretKeyScheme.AES.paddingKey(key);
        Checker.checkArgument(data != null && (data.length % AES_BLOCK_SIZE == 0), "illegal data:%s", Hex.encode(data));

        // With a ZEK key and 32 bytes of data, the header reads 0210, followed by the key,
        // 00000000, the length 020 in three-digit hex and then the raw bytes. Every other key type
        // writes 1 instead of that 0.
        ByteBuffer buffer = new ByteBuffer("021%d%s00000000%03X", type == SecretKeyType.ZEK ? 0 : 1, key, data.length).append(data);
        return Commands.cmdE0.execute(buffer).get(0);
    }

    /**
     * 使用电子密码本模式（ECB）进行AES解密
     *
     * @param type       密钥类型
     * @param key        解密密钥
     * @param ciphertext 密文
     * @return 解密后的数据
     */
    public static byte[] decryptWithECB(SecretKeyType type, String key, byte[] ciphertext) {
        key = SecretKeyScheme.AES.paddingKey(key);
        Checker.checkArgument(ciphertext != null && (ciphertext.length % AES_BLOCK_SIZE == 0), "illegal ciphertext:%s", Hex.encode(ciphertext));

        // Differs from encryption only in the second header digit, 3 instead of 2. The third digit
        // 1 marks both ECB requests.
        ByteBuffer buffer = new ByteBuffer("031%d%s00000000%03X", type == SecretKeyType.ZEK ? 0 : 1, key, ciphertext.length).append(ciphertext);
        return Commands.cmdE0.execute(buffer).get(0);
    }

    /**
     * 使用密码块链接模式（CBC）进行AES加密
     *
     * @param type 密钥类型
     * @param key  加密密钥
     * @param iv   iv
     * @param data 数据
     * @return 加密后的数据
     */
    public static List<byte[]> encryptWithCBC(SecretKeyType type, String key, String iv, byte[] data) {
        key = SecretKeyScheme.AES.paddingKey(key);
        Checker.checkArgument(iv != null && iv.length() == AES_BLOCK_SIZE * 2, "illegal iv:%s", Hex.encode(iv));
        Checker.checkArgument(data != null && (data.length % AES_BLOCK_SIZE == 0), "illegal data:%s", Hex.encode(data));

        // CBC sets the third header digit to 2 and puts the IV between the fixed 00000000 field
        // and the length. The order of these appends therefore decides the request layout.
        ByteBuffer buffer = new ByteBuffer("022%d%s00000000", type == SecretKeyType.ZEK ? 0 : 1, key).append(iv)
                .append("%03X", data.length).append(data);
        // Unlike ECB, the whole response list is returned, not just its first field.
        return Commands.cmdE0.execute(buffer);
    }

    /**
     * 使用密码块链接模式（CBC）进行AES解密
     *
     * @param type       密钥类型
     * @param key        解密密钥
     * @param iv         iv
     * @param ciphertext 密文
     * @return 解密后的数据
     */
    public static List<byte[]> decryptWithCBC(SecretKeyType type, String key, String iv, byte[] ciphertext) {
        key = SecretKeyScheme.AES.paddingKey(key);
        Checker.checkArgument(iv != null && iv.length() == AES_BLOCK_SIZE * 2, "illegal iv:%s", Hex.encode(iv));
        Checker.checkArgument(ciphertext != null && (ciphertext.length % AES_BLOCK_SIZE == 0), "illegal ciphertext:%s", Hex.encode(ciphertext));

        ByteBuffer buffer = new ByteBuffer("032%d%s00000000", type == SecretKeyType.ZEK ? 0 : 1, key).append(iv)
                .append("%03X", ciphertext.length).append(ciphertext);
        // Same layout as encryptWithCBC, with 3 as the second header digit.
        return Commands.cmdE0.execute(buffer);
    }
}
