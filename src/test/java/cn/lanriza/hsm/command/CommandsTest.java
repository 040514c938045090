/*
 * Calls HSM commands by their codes through Commands.getInstance(name).execute(body), on the
 * server group that HSMTestBase loads, and checks each reply's fields against the same operation
 * done with the JCA. Request bodies are ByteBuffer format strings, with each length written as
 * four decimal digits and followed by the raw data. Some tests keep state on the server: the RSA
 * key that command 35 stores in slot 07 is the one that 36, 37, 33 and GI use, and the EC pairs
 * generated at indexes 11 and 12 are the ones that L5 and L6 read.
 */
package cn.lanriza.hsm.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanriza.hsm.HSMTestBase;
import cn.lanriza.hsm.service.ECService;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Hex;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The commands that no service wraps, by name, against the stand-in's own layouts (stubs/). */
class CommandsTest extends HSMTestBase {

    private static final byte[] DATA = "data for the commands".getBytes();

    private static List<byte[]> execute(String name, ByteBuffer body) {
        return Commands.getInstance(name).execute(body);
    }

    /**
     * Runs AES-128 in ECB mode without padding, so the data must be a multiple of 16 bytes;
     * encrypting 16 zero bytes and keeping the first 8 gives the check value that the commands
     * return.
     */
    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    @Test
    void rsaPrivateKeyCommands() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] vk = pair.getPrivate().getEncoded();
        // "07" selects the key slot and %04d writes the length, so a 634-byte key would give
        // "070634"; the reply's single field is empty.
        assertEquals(0, execute("35", new ByteBuffer("07%04d", vk.length).append(vk)).get(0).length);
        assertArrayEquals(vk, execute("36", new ByteBuffer("07")).get(0));

        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(DATA);
        // Command 37 signs DATA with the slot 07 key, and the JCA checks that signature here as
        // SHA256withRSA.
        assertTrue(verifier.verify(execute("37", new ByteBuffer("07%04d", DATA.length).append(DATA)).get(0)));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        byte[] ciphertext = rsa.doFinal(DATA);
        assertArrayEquals(DATA, execute("33", new ByteBuffer("07%04d", ciphertext.length).append(ciphertext)).get(0));

        byte[] key = Hex.decode("00112233445566778899AABBCCDDEEFF");
        ciphertext = rsa.doFinal(key);
        // GI imports a key encrypted under the slot 07 public key; reply field 0 must match the
        // clear key and field 1 its 8-byte check value.
        List<byte[]> gi = execute("GI", new ByteBuffer("07L%04d", ciphertext.length).append(ciphertext));
        assertArrayEquals(key, gi.get(0));
        assertArrayEquals(Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, key, new byte[16]), 8), gi.get(1));

        // Slot 19 holds no key, so the server answers with error code 12.
        assertHSMError("12", () -> execute("36", new ByteBuffer("19")));
    }

    @Test
    void symmetricKeyCommands() throws Exception {
        // A0 generates a key: field 0 is 16 bytes, and field 1 is the first 8 bytes of that key's
        // AES encryption of a zero block.
        List<byte[]> zmk = execute("A0", new ByteBuffer("000L"));
        assertEquals(16, zmk.get(0).length);
        assertArrayEquals(Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, zmk.get(0), new byte[16]), 8), zmk.get(1));
        List<byte[]> key = execute("A0", new ByteBuffer("00AL"));
        // On this server a key under the LMK is written as "L" plus the hex of its bytes, so the
        // generated ZMK can be passed back in that form.
        String zmkUnderLMK = "L" + Hex.encode(zmk.get(0));

        // FM moves the key from the LMK form to encryption under the ZMK, which here equals
        // AES-ECB of the key under the ZMK; the check value stays the same.
        List<byte[]> underZmk = execute("FM", new ByteBuffer(zmkUnderLMK + "L" + Hex.encode(key.get(0))));
        assertArrayEquals(aes(Cipher.ENCRYPT_MODE, zmk.get(0), key.get(0)), underZmk.get(0));
        assertArrayEquals(key.get(1), underZmk.get(1));
        // FK takes the ZMK-encrypted key back to the LMK form, which closes the round trip.
        List<byte[]> underLMK = execute("FK", new ByteBuffer(zmkUnderLMK + "L" + Hex.encode(underZmk.get(0))));
        assertArrayEquals(key.get(0), underLMK.get(0));
        assertArrayEquals(key.get(1), underLMK.get(1));
    }

    @Test
    void hashAndHmac() throws Exception {
        // Hash id 3 selects SHA-256, the same id that DigestService.hashDataBlock maps to SHA-256.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA),
                execute("GM", new ByteBuffer("3%04d", DATA.length).append(DATA)).get(0));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA256"));
        // The body is hash id 3, the key length 0006, the key "secret", then the data length and
        // the data.
        assertArrayEquals(mac.doFinal(DATA),
                execute("GT", new ByteBuffer("30006secret%04d", DATA.length).append(DATA)).get(0));
    }

    @Test
    void eccExportAndAgreement() {
        // The second argument is the index the pair is kept under, which L5 and L6 read back
        // below.
        List<byte[]> alice = ECService.generateKeypair(1, 11);
        List<byte[]> bob = ECService.generateKeypair(1, 12);
        List<byte[]> exported = execute("L5", new ByteBuffer("0011"));
        assertArrayEquals(alice.get(0), exported.get(0));
        assertArrayEquals(alice.get(1), exported.get(1));

        // L6 with index 11 and Bob's public key gives the agreed secret in field 0 and the
        // index-11 public key in field 1; agreeing from index 12 with Alice's key must give the
        // same secret.
        List<byte[]> agreed = execute("L6", new ByteBuffer("0011%04d", bob.get(1).length).append(bob.get(1)));
        assertArrayEquals(alice.get(1), agreed.get(1));
        assertArrayEquals(agreed.get(0),
                execute("L6", new ByteBuffer("0012%04d", alice.get(1).length).append(alice.get(1))).get(0));
    }

    @Test
    void aesGcm() throws Exception {
        String key = "000102030405060708090A0B0C0D0E0F";
        String iv = "A0A1A2A3A4A5A6A7A8A9AAAB";
        // The body is mode 0 for encrypt, "L", the 16-byte key as 32 hex digits, the 12-byte IV as
        // 24 hex digits, then the length and the data. The result carries the 16-byte tag after
        // the ciphertext, as the JCA's GCM output does, so 21 data bytes give 37.
        byte[] ciphertext = execute("L9", new ByteBuffer("0L%s%s%04d", key, iv, DATA.length).append(DATA)).get(0);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decode(key), "AES"), new GCMParameterSpec(128, Hex.decode(iv)));
        assertArrayEquals(gcm.doFinal(DATA), ciphertext);
        assertArrayEquals(DATA,
                execute("L9", new ByteBuffer("1L%s%s%04d", key, iv, ciphertext.length).append(ciphertext)).get(0));
    }

    @Test
    void unknownNamesAreRefused() {
        // Only bare command codes resolve; a name such as "cmdA0" is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Commands.getInstance("cmdA0"));
    }
}
