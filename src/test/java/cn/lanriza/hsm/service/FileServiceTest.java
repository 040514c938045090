/*
 * Encrypts a file of seeded random bytes with FileService in ECB and checks the padded length,
 * then deletes the original and decrypts back to it. The round trip runs for DES, AES and SM4 with
 * keys of several lengths.
 */
package cn.lanriza.hsm.service;

import static cn.lanriza.hsm.enumeration.SecretKeyType.ZEK;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.lanriza.hsm.HSMTestBase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileServiceTest extends HSMTestBase {

    @TempDir
    Path dir;

    private void roundTrip(String algorithm, String key, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes each file's content repeatable.
        new Random(size).nextBytes(data);
        File plain = dir.resolve(algorithm + size).toFile();
        File cipher = dir.resolve(algorithm + size + ".enc").toFile();
        Files.write(plain.toPath(), data);
        FileService service = FileService.getInstance(plain, cipher, algorithm);
        service.cryptoWithECB(true, ZEK, key);
        int block = FileService.ALGORITHM_DES.equals(algorithm) ? 8 : 16; // the cipher's block, not the key's length
        // The expected length adds between 1 byte and one full block: 100 DES bytes give 104, 5000
        // AES bytes give 5008, and 4096 SM4 bytes, already aligned, gain a whole block to reach
        // 4112.
        assertEquals(size + block - size % block, cipher.length());
        // Removing the plain file means decryption has to write it afresh.
        plain.delete();
        service.cryptoWithECB(false, ZEK, key);
        assertArrayEquals(data, Files.readAllBytes(plain.toPath()));
    }

    @Test
    void encryptsAndDecryptsFiles() throws Exception {
        roundTrip(FileService.ALGORITHM_DES, "0123456789ABCDEF", 100);
        roundTrip(FileService.ALGORITHM_AES, "0123456789ABCDEFFEDCBA9876543210", 5000);
        // 48 hex digits make a 24-byte AES key; the next call gives DES a 16-byte double-length
        // key.
        roundTrip(FileService.ALGORITHM_AES, "0123456789ABCDEFFEDCBA98765432100123456789ABCDEF", 100);
        roundTrip(FileService.ALGORITHM_DES, "0123456789ABCDEFFEDCBA9876543210", 100);
        roundTrip(FileService.ALGORITHM_SM4, "0123456789ABCDEFFEDCBA9876543210", 4096);
        // An algorithm name such as "RSA" is refused.
        assertThrows(IllegalArgumentException.class, () -> FileService.getInstance(new File("a"), new File("b"), "RSA"));
    }
}
