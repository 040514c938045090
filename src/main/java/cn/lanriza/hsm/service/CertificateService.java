/*
 * Signs, verifies, encrypts and decrypts data, and generates or imports session keys, using
 * certificates held by the device. Each call sends one request through cmdL7, cmdL8, cmdLC, cmdLD,
 * cmdGO or cmdGP. Every operation comes in three forms that differ only in how the certificate is
 * selected: S with a serial number, N with a name, D with a DN. The selector is followed by the
 * identifier length as two decimal digits and then the identifier. Data blocks carry a four-digit
 * decimal length prefix, and methods returning byte[] take only the first response field.
 */
package cn.lanriza.hsm.service;

import cn.lanriza.hsm.command.Commands;
import cn.lanriza.hsm.enumeration.SecretKeyScheme;
import cn.lanriza.hsm.enumeration.SecretKeyType;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Checker;

import java.util.List;

/**
 * 加密机与证书有关的相关操作
 */
public final class CertificateService {

    private CertificateService() {
    }

    /**
     * 根据证书序列号用私钥签名
     *
     * @param serialNumber 证书序列号
     * @param data         待签名的原始数据
     * @return 使用证书私钥签名后的数据
     */
    public static byte[] signWithCertSN(String serialNumber, byte[] data) {
        // Both arguments are null-checked before anything is encoded, because their lengths are
        // read while the request is built.
        Checker.checkNotNull(serialNumber, "serial number must not be null.");
        Checker.checkNotNull(data, "data must not be null.");

        // For serial number 1A2B and 100 bytes of data, the request starts S041A2B0100 and
        // continues with the raw bytes.
        ByteBuffer buffer = new ByteBuffer("S%02d%s%04d", serialNumber.length(), serialNumber, data.length).append(data);
        return Commands.cmdL7.execute(buffer).get(0);
    }

    /**
     * 根据证书名称用私钥签名
     *
     * @param certName 证书名称
     * @param data     待签名的原始数据
     * @return 使用证书私钥签名后的数据
     */
    public static byte[] signWithCertName(String certName, byte[] data) {
        Checker.checkNotNull(certName, "certName must not be null.");
        Checker.checkNotNull(data, "data must not be null.");

        // Same layout as signWithCertSN, with selector N and the certificate name as identifier.
        ByteBuffer buffer = new ByteBuffer("N%02d%s%04d", certName.length(), certName, data.length).append(data);
        return Commands.cmdL7.execute(buffer).get(0);
    }

    /**
     * 根据证书DN用私钥签名
     *
     * @param DN   证书DN
     * @param data 待签名的原始数据
     * @return 使用证书私钥签名后的数据
     */
    public static byte[] signWithCertDN(String DN, byte[] data) {
        Checker.checkNotNull(DN, "DN must not be null.");
        Checker.checkNotNull(data, "data must not be null.");

        // Selector D with the DN as identifier; its length is the character count from
        // String.length().
        ByteBuffer buffer = new ByteBuffer("D%02d%s%04d", DN.length(), DN, data.length).append(data);
        return Commands.cmdL7.execute(buffer).get(0);
    }

    /**
     * 根据证书序列号用公钥验证签名
     *
     * @param serialNumber 证书序列号
     * @param sign         签名值
     * @param data         签名的原始数据
     * @return 签名是否有效
     */
    public static boolean verifyWithCertSN(String serialNumber, byte[] sign, byte[] data) {
        Checker.checkNotNull(serialNumber, "serial number must not be null.");
        Checker.checkNotNull(sign, "sign must not be null.");
        Checker.checkNotNull(data, "data must not be null.");

        // The signature comes first with its own four-digit length, then the data with a second
        // one. A 64-byte signature over 10 bytes gives S041A2B, then 0064 and the signature, then
        // 0010 and the data.
        ByteBuffer buffer = new ByteBuffer("S%02d%s%04d", serialNumber.length(), serialNumber, sign.length).append(sign)
                .append("%04d", data.length).append(data);
        // The response is not inspected. True is returned whenever execute returns, so the value
        // adds nothing beyond the call completing.
        Commands.cmdL8.execute(buffer);
        return true;
    }

    /**
     * 根据证书名称用公钥验证签名
     *
     * @param certName 证书名称
     * @param sign     签名值
     * @param data     签名的原始数据
     * @return 签名是否有效
     */
    public static boolean verifyWithCertName(String certName, byte[] sign, byte[] data) {
        Checker.checkNotNull(certName, "certName must not be null.");
        Checker.checkNotNull(sign, "sign must not be null.");
        Checker.checkNotNull(data, "data must not be null.");

        // Identical to verifyWithCertSN except for selector N; the signature still precedes the
        // data.
        ByteBuffer buffer = new ByteBuffer("N%02d%s%04d", certName.length(), certName, sign.length).append(sign)
                .append("%04d", data.length).append(data);
        Commands.cmdL8.execute(buffer);
        return true;
    }

    /**
     * 根据证书DN用公钥验证签名
     *
     * @param DN   证书DN
     * @param sign 签名值
     * @param data 签名的原始数据
     * @return 签名是否有效
     */
    public static boolean verifyWithCertDN(String DN, byte[] sign, byte[] data) {
        Checker.checkNotNull(DN, "DN must not be null.");
        Checker.checkNotNull(sign, "sign must not be null.");
        Checker.checkNotNull(data, "data must not be null.");

        // Selector D variant; the signature still precedes the data and each keeps its own length
        // prefix.
        ByteBuffer buffer = new ByteBuffer("D%02d%s%04d", DN.length(), DN, sign.length).append(sign)
                .append("%04d", data.length).append(data);
        Commands.cmdL8.execute(buffer);
        return true;
    }

    /**
     * 使用证书序列号对应证书加密数据
     *
     * @param serialNumber 证书序列号
     * @param data         待加密的数据
     * @param format       加密格式（0-3）
     * @return 使用证书加密后的数据
     */
    public static byte[] encryptWithCertSN(String serialNumber, byte[] data, int format) {
        Checker.checkNotNull(serialNumber, "serial number must not be null.");
        Checker.checkNotNull(data, "data must not be null.");
        // format must lie in 0 to 3; anything else is rejected before a request is built.
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // The format value is appended last, after the length-prefixed data, and has no length
        // prefix of its own.
        ByteBuffer buffer = new ByteBuffer("S%02d%s%04d", serialNumber.length(), serialNumber, data.length).append(data)
                .append(format);

        return Commands.cmdLC.execute(buffer).get(0);
    }

    /**
     * 使用证书名称对应证书加密数据
     *
     * @param certName 证书名称
     * @param data     待加密的数据
     * @param format   加密格式（0-3）
     * @return 使用证书加密后的数据
     */
    public static byte[] encryptWithCertName(String certName, byte[] data, int format) {
        Checker.checkNotNull(certName, "certName must not be null.");
        Checker.checkNotNull(data, "data must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Selector N with the certificate name; otherwise the same layout as encryptWithCertSN.
        ByteBuffer buffer = new ByteBuffer("N%02d%s%04d", certName.length(), certName, data.length).append(data)
                .append(format);

        return Commands.cmdLC.execute(buffer).get(0);
    }

    /**
     * 使用证书DN对应证书加密数据
     *
     * @param DN     证书DN
     * @param data   待加密的数据
     * @param format 加密格式（0-3）
     * @return 使用证书加密后的数据
     */
    public static byte[] encryptWithCertDN(String DN, byte[] data, int format) {
        Checker.checkNotNull(DN, "DN must not be null.");
        Checker.checkNotNull(data, "data must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Selector D with the DN; format again trails the data.
        ByteBuffer buffer = new ByteBuffer("D%02d%s%04d", DN.length(), DN, data.length).append(data)
                .append(format);

        return Commands.cmdLC.execute(buffer).get(0);
    }


    /**
     * 使用证书序列号对应证书私钥解密数据
     *
     * @param serialNumber 证书序列号
     * @param ciphertext   密文
     * @param format       解密格式（0-3）
     * @return 解密后的数据
     */
    public static byte[] decryptWithCertSN(String serialNumber, byte[] ciphertext, int format) {
        Checker.checkNotNull(serialNumber, "serial number must not be null.");
        Checker.checkNotNull(ciphertext, "ciphertext must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Same layout as encryptWithCertSN, with the ciphertext in place of the data. Only the
        // command differs: cmdLD instead of cmdLC.
        ByteBuffer buffer = new ByteBuffer("S%02d%s%04d", serialNumber.length(), serialNumber, ciphertext.length)
                .append(ciphertext)
                .append(format);

        return Commands.cmdLD.execute(buffer).get(0);
    }

    /**
     * 使用证书名称对应证书私钥解密数据
     *
     * @param certName   证书名称
     * @param ciphertext 密文
     * @param format     解密格式（0-3）
     * @return 解密后的数据
     */
    public static byte[] decryptWithCertName(String certName, byte[] ciphertext, int format) {
        Checker.checkNotNull(certName, "certName must not be null.");
        Checker.checkNotNull(ciphertext, "ciphertext must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Selector N variant of the decryption request.
        ByteBuffer buffer = new ByteBuffer("N%02d%s%04d", certName.length(), certName, ciphertext.length)
                .append(ciphertext)
                .append(format);

        return Commands.cmdLD.execute(buffer).get(0);
    }

    /**
     * 使用证书DN对应证书私钥解密数据
     *
     * @param DN         证书DN
     * @param ciphertext 密文
     * @param format     解密格式（0-3）
     * @return 解密后的数据
     */
    public static byte[] decryptWithCertDN(String DN, byte[] ciphertext, int format) {
        Checker.checkNotNull(DN, "DN must not be null.");
        Checker.checkNotNull(ciphertext, "ciphertext must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Selector D variant of the decryption request.
        ByteBuffer buffer = new ByteBuffer("D%02d%s%04d", DN.length(), DN, ciphertext.length)
                .append(ciphertext)
                .append(format);

        return Commands.cmdLD.execute(buffer).get(0);
    }


    /**
     * 使用证书序列号对应证书生成并加密会话密钥
     *
     * @param serialNumber 证书序列号
     * @param type         密钥类型
     * @param scheme       密钥算法
     * @param format       证书信封格式（0-3）
     * @return 生成的会话密钥数据
     */
    public static List<byte[]> generateKeyWithCertSN(String serialNumber, SecretKeyType type, SecretKeyScheme scheme, int format) {
        Checker.checkNotNull(serialNumber, "serial number must not be null.");
        // type and scheme are not null-checked; a null one throws NullPointerException when
        // getType or getScheme is called.
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Here the key type and scheme codes come before the selector. The format follows the
        // identifier directly as one decimal digit, since there is no data block.
        ByteBuffer buffer = new ByteBuffer("%s%sS%02d%s%d", type.getType(), scheme.getScheme(), serialNumber.length(), serialNumber, format);

        // The full response list is returned rather than its first field.
        return Commands.cmdGO.execute(buffer);
    }

    /**
     * 使用证书名称对应证书生成并加密会话密钥
     *
     * @param certName 证书名称
     * @param type     密钥类型
     * @param scheme   密钥算法
     * @param format   证书信封格式（0-3）
     * @return 生成的会话密钥数据
     */
    public static List<byte[]> generateKeyWithCertName(String certName, SecretKeyType type, SecretKeyScheme scheme, int format) {
        Checker.checkNotNull(certName, "certName must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Same layout with selector N; the type and scheme codes still lead the request.
        ByteBuffer buffer = new ByteBuffer("%s%sN%02d%s%d", type.getType(), scheme.getScheme(), certName.length(), certName, format);

        return Commands.cmdGO.execute(buffer);
    }

    /**
     * 使用证书DN对应证书生成并加密会话密钥
     *
     * @param DN     证书DN
     * @param type   密钥类型
     * @param scheme 密钥算法
     * @param format 证书信封格式（0-3）
     * @return 生成的会话密钥数据
     */
    public static List<byte[]> generateKeyWithCertDN(String DN, SecretKeyType type, SecretKeyScheme scheme, int format) {
        Checker.checkNotNull(DN, "DN must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Same layout with selector D.
        ByteBuffer buffer = new ByteBuffer("%s%sD%02d%s%d", type.getType(), scheme.getScheme(), DN.length(), DN, format);

        return Commands.cmdGO.execute(buffer);
    }

    /**
     * 使用证书序列号对应证书导入密钥为LMK加密下的密文
     *
     * @param serialNumber 证书序列号
     * @param ciphertext   证书加密的密文密钥
     * @param keyType      密钥类型
     * @param format       证书信封格式（0-3）
     * @return lmk加密的密钥
     */
    public static byte[] convertKeyFromCertSNToLMK(String serialNumber, byte[] ciphertext, SecretKeyType keyType, int format) {
        Checker.checkNotNull(serialNumber, "serial number must not be null.");
        Checker.checkNotNull(ciphertext, "ciphertext must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // The key type code and the format are appended after the ciphertext, in that order.
        // keyType is not null-checked, so a null value throws NullPointerException at getType.
        ByteBuffer buffer = new ByteBuffer("S%02d%s%04d", serialNumber.length(), serialNumber, ciphertext.length)
                .append(ciphertext).append("%s%d", keyType.getType(), format);

        return Commands.cmdGP.execute(buffer).get(0);
    }

    /**
     * 使用证书名称对应证书导入密钥为LMK加密下的密文
     *
     * @param certName   证书名称
     * @param ciphertext 证书加密的密文密钥
     * @param keyType    密钥类型
     * @param format     证书信封格式（0-3）
     * @return lmk加密的密钥
     */
    public static byte[] convertKeyFromCertNameToLMK(String certName, byte[] ciphertext, SecretKeyType keyType, int format) {

        Checker.checkNotNull(certName, "certName must not be null.");
        Checker.checkNotNull(ciphertext, "ciphertext must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Selector N variant; the key type and format still follow the ciphertext.
        ByteBuffer buffer = new ByteBuffer("N%02d%s%04d", certName.length(), certName, ciphertext.length)
                .append(ciphertext).append("%s%d", keyType.getType(), format);

        return Commands.cmdGP.execute(buffer).get(0);
    }

    /**
     * 使用证书DN对应证书导入密钥为LMK加密下的密文
     *
     * @param DN         证书DN
     * @param ciphertext 证书加密的密文密钥
     * @param keyType    密钥类型
     * @param format     证书信封格式（0-3）
     * @return lmk加密的密钥
     */
    public static byte[] convertKeyFromCertDNToLMK(String DN, byte[] ciphertext, SecretKeyType keyType, int format) {

        Checker.checkNotNull(DN, "DN must not be null.");
        Checker.checkNotNull(ciphertext, "ciphertext must not be null.");
        Checker.checkArgument(format >= 0 && format <= 3, "illegal format:%d", format);

        // Selector D variant of the import request.
        ByteBuffer buffer = new ByteBuffer("D%02d%s%04d", DN.length(), DN, ciphertext.length)
                .append(ciphertext).append("%s%d", keyType.getType(), format);

        return Commands.cmdGP.execute(buffer).get(0);
    }

}
