/*
 * Signs, verifies, encrypts, decrypts and makes session keys through CertificateService, using the
 * certificates STUB was started with, "CERT01" and "CN=Test". The tests mix lookups, such as
 * signing by serial number and verifying by name, so "CERT01" must work both as an SN and as a
 * name, while "CN=Test" is the DN.
 */
package cn.lanriza.hsm.service;

import static cn.lanriza.hsm.enumeration.SecretKeyType.ZEK;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanriza.hsm.HSMTestBase;
import cn.lanriza.hsm.enumeration.SecretKeyScheme;

import java.util.List;

import org.junit.jupiter.api.Test;

class CertificateServiceTest extends HSMTestBase {

    private static final byte[] DATA = "data for a certificate".getBytes();

    @Test
    void signsAndVerifies() {
        assertTrue(CertificateService.verifyWithCertName("CERT01", CertificateService.signWithCertSN("CERT01", DATA), DATA));
        assertTrue(CertificateService.verifyWithCertSN("CERT01", CertificateService.signWithCertName("CERT01", DATA), DATA));
        byte[] sign = CertificateService.signWithCertDN("CN=Test", DATA);
        assertTrue(CertificateService.verifyWithCertDN("CN=Test", sign, DATA));
        // "CERT01" is not a DN, so the server reports error 69.
        assertHSMError("69", () -> CertificateService.verifyWithCertDN("CERT01", sign, DATA));
        // No certificate has the serial number "NONE", so the server reports error 61.
        assertHSMError("61", () -> CertificateService.signWithCertSN("NONE", DATA));
        assertThrows(NullPointerException.class, () -> CertificateService.signWithCertDN("CN=Test", null));
    }

    @Test
    void encryptsAndDecrypts() {
        // The last argument is a mode that encryption and decryption must share; modes 0, 1 and 2
        // work, and mode 4 is refused with IllegalArgumentException.
        assertArrayEquals(DATA, CertificateService.decryptWithCertName("CERT01",
                CertificateService.encryptWithCertSN("CERT01", DATA, 0), 0));
        assertArrayEquals(DATA, CertificateService.decryptWithCertSN("CERT01",
                CertificateService.encryptWithCertName("CERT01", DATA, 1), 1));
        byte[] ciphertext = CertificateService.encryptWithCertDN("CN=Test", DATA, 2);
        assertArrayEquals(DATA, CertificateService.decryptWithCertDN("CN=Test", ciphertext, 2));
        // Decrypting with "CERT01" used as a DN gives error 97.
        assertHSMError("97", () -> CertificateService.decryptWithCertDN("CERT01", ciphertext, 2));
        assertThrows(IllegalArgumentException.class, () -> CertificateService.encryptWithCertSN("CERT01", DATA, 4));
    }

    @Test
    void generatesSessionKeysAndConvertsThemToLMK() {
        List<byte[]> key = CertificateService.generateKeyWithCertSN("CERT01", ZEK, SecretKeyScheme.SM4, 0);
        // The LMK form is a scheme letter followed by the key's hex: 'S' for SM4 plus 32 hex
        // digits for 16 bytes gives 33, and for AES256, 1 plus 64 gives 65.
        assertEquals(33, key.get(0).length);
        assertEquals('S', key.get(0)[0]);
        // Field 1 is the key under the certificate, and converting it to the LMK must give field 0
        // again.
        assertArrayEquals(key.get(0), CertificateService.convertKeyFromCertNameToLMK("CERT01", key.get(1), ZEK, 0));
        key = CertificateService.generateKeyWithCertName("CERT01", ZEK, SecretKeyScheme.AES256, 0);
        assertEquals(65, key.get(0).length);
        assertArrayEquals(key.get(0), CertificateService.convertKeyFromCertSNToLMK("CERT01", key.get(1), ZEK, 0));
        key = CertificateService.generateKeyWithCertDN("CN=Test", ZEK, SecretKeyScheme.DES128, 0);
        assertArrayEquals(key.get(0), CertificateService.convertKeyFromCertDNToLMK("CN=Test", key.get(1), ZEK, 0));
    }
}
