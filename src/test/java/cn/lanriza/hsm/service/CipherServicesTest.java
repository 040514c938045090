/*
 * Encrypts and decrypts with DESService, AESService and SM4Service through STUB, and checks the
 * ECB output against the JCA, using Bouncy Castle for SM4. The services take the key strings as
 * the hex of clear keys. CBC is checked through assertCBC as a round trip plus the chaining IV,
 * and DES and SM4 also accept the key with a leading scheme letter.
 */
package cn.lanriza.hsm.service;

import static cn.lanriza.hsm.enumeration.SecretKeyType.ZEK;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.lanriza.hsm.HSMTestBase;
import cn.lanriza.hsm.util.Hex;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class CipherServicesTest extends HSMTestBase {

    /**
     * 32 hex digits make 16 bytes: an SM4 or AES-128 key, or a double-length DES key.
     */
    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * 32 bytes is a whole number of both 8-byte and 16-byte blocks, so no mode needs padding.
     */
    private static final byte[] DATA = "32 bytes of data for the ciphers".getBytes();

    private static byte[] ecb(Cipher cipher, String algorithm, byte[] key) throws Exception {
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
        return cipher.doFinal(DATA);
    }

    /** CBC gives the data back, and the next IV is the last ciphertext block. */
    private static void assertCBC(List<byte[]> encrypted, List<byte[]> decrypted) {
        // Both lists hold the output at index 0 and the IV for a following call at index 1.
        byte[] ciphertext = encrypted.get(0);
        assertArrayEquals(Arrays.copyOfRange(ciphertext, ciphertext.length - encrypted.get(1).length, ciphertext.length),
                encrypted.get(1));
        assertArrayEquals(DATA, decrypted.get(0));
        assertArrayEquals(encrypted.get(1), decrypted.get(1));
    }

    @Test
    void des() throws Exception {
        // The first 16 hex digits make an 8-byte single DES key.
        String single = KEY.substring(0, 16);
        byte[] expected = ecb(Cipher.getInstance("DES/ECB/NoPadding"), "DES", Hex.decode(single));
        assertArrayEquals(expected, DESService.encryptWithECB(ZEK, single, DATA));
        // A "Z" prefix names the same key, and here it decrypts what the unprefixed key encrypted.
        assertArrayEquals(DATA, DESService.decryptWithECB(ZEK, "Z" + single, expected));
        // JCA DESede needs 24 bytes, so the double-length key K1K2 is extended to K1K2K1, which is
        // the same cipher.
        byte[] tdes = Hex.decode(KEY + single);
        assertArrayEquals(ecb(Cipher.getInstance("DESede/ECB/NoPadding"), "DESede", tdes),
                DESService.encryptWithECB(ZEK, KEY, DATA));
        String iv = "0011223344556677";
        List<byte[]> encrypted = DESService.encryptWithCBC(ZEK, KEY, iv, DATA);
        assertCBC(encrypted, DESService.decryptWithCBC(ZEK, KEY, iv, encrypted.get(0)));
        // Seven bytes is not a whole DES block, so the call is refused.
        assertThrows(IllegalArgumentException.class, () -> DESService.encryptWithECB(ZEK, single, new byte[7]));
    }

    @Test
    void aes() throws Exception {
        // KEY+KEY is 64 hex digits, a 32-byte AES-256 key; the CBC test below uses the 16-byte KEY
        // as both key and IV.
        byte[] expected = ecb(Cipher.getInstance("AES/ECB/NoPadding"), "AES", Hex.decode(KEY + KEY));
        assertArrayEquals(expected, AESService.encryptWithECB(ZEK, KEY + KEY, DATA));
        assertArrayEquals(DATA, AESService.decryptWithECB(ZEK, KEY + KEY, expected));
        List<byte[]> encrypted = AESService.encryptWithCBC(ZEK, KEY, KEY, DATA);
        assertCBC(encrypted, AESService.decryptWithCBC(ZEK, KEY, KEY, encrypted.get(0)));
        // Null data is refused with IllegalArgumentException, not NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> AESService.encryptWithECB(ZEK, KEY, null));
    }

    @Test
    void sm4() throws Exception {
        byte[] expected = ecb(Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider()), "SM4", Hex.decode(KEY));
        assertArrayEquals(expected, SM4Service.encryptWithECB(ZEK, KEY, DATA));
        assertArrayEquals(DATA, SM4Service.decryptWithECB(ZEK, "S" + KEY, expected));
        List<byte[]> encrypted = SM4Service.encryptWithCBC(ZEK, KEY, KEY, DATA);
        assertCBC(encrypted, SM4Service.decryptWithCBC(ZEK, KEY, KEY, encrypted.get(0)));
        // "L" is not the SM4 scheme letter, so the key is refused.
        assertThrows(IllegalArgumentException.class, () -> SM4Service.encryptWithECB(ZEK, "L" + KEY, DATA));
    }
}
