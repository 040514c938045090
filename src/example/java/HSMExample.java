/*
 * Connects to the one HSM named by the ip and port arguments, then prints an SM3 digest, an SM4
 * ECB encryption and its decryption, and an SM2 public key with a signature and its verification
 * result. The server group is loaded first because each service call below sends its command to
 * it.
 */
import cn.lanriza.hsm.config.Loader;
import cn.lanriza.hsm.enumeration.SecretKeyType;
import cn.lanriza.hsm.server.HSMServer;
import cn.lanriza.hsm.server.HSMServerGroup;
import cn.lanriza.hsm.service.DigestService;
import cn.lanriza.hsm.service.SM2Service;
import cn.lanriza.hsm.service.SM4Service;
import cn.lanriza.hsm.util.Hex;

import java.util.List;

/**
 * 示例：连接指定的 HSM（参数：ip port），计算 SM3 摘要，做一次 SM4 加解密，产生 SM2 密钥对并签名、验签。
 */
public final class HSMExample {

    public static void main(String[] args) {
        // A missing argument throws ArrayIndexOutOfBoundsException, and a non-numeric port throws
        // NumberFormatException, before anything connects.
        Loader.loadHSMServers(new HSMServerGroup().addServer(new HSMServer(args[0], Integer.parseInt(args[1]), 3000)));

        System.out.println("SM3(abc)      = " + Hex.encode(DigestService.hashWithSM3("abc".getBytes())));

        String key = "0123456789ABCDEFFEDCBA9876543210";
        // "sixteen byte msg" is exactly 16 bytes, one SM4 block, so ECB needs no padding.
        byte[] ciphertext = SM4Service.encryptWithECB(SecretKeyType.ZEK, key, "sixteen byte msg".getBytes());
        System.out.println("SM4 ECB       = " + Hex.encode(ciphertext));
        System.out.println("SM4 decrypted = " + new String(SM4Service.decryptWithECB(SecretKeyType.ZEK, key, ciphertext)));

        // The list holds the private key at index 0 and the public key at index 1.
        List<byte[]> keypair = SM2Service.gennerateKeypair(0, false, 1);
        System.out.println("SM2 public    = " + Hex.encode(keypair.get(1)));
        // The second argument is the SM2 user id; verification must pass the same id and the same
        // data.
        byte[] sign = SM2Service.signWithSM2(keypair.get(0), "1234567812345678".getBytes(), "message".getBytes());
        System.out.println("SM2 sign      = " + Hex.encode(sign));
        System.out.println("SM2 verified  = "
                + SM2Service.verifyWithSM2(keypair.get(1), sign, "1234567812345678".getBytes(), "message".getBytes()));
    }
}
