/*
 * Generates RSA, EC and SM2 key pairs through the services and checks them with the JCA and Bouncy
 * Castle. Each pair holds the private key at index 0 and the public key at index 1.
 */
package cn.lanriza.hsm.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.lanriza.hsm.HSMTestBase;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.junit.jupiter.api.Test;

class KeyPairServicesTest extends HSMTestBase {

    @Test
    void rsa() throws Exception {
        // {1, 0, 1} is the big-endian exponent 65537; RSA pairs come back as a PKCS#8 private
        // encoding and an X.509 public encoding.
        List<byte[]> pair = RSAService.generateKeypair(1024, false, 5, new byte[] {1, 0, 1});
        KeyFactory factory = KeyFactory.getInstance("RSA");
        RSAPrivateCrtKey vk = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(pair.get(0)));
        RSAPublicKey pk = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(pair.get(1)));
        assertEquals(1024, pk.getModulus().bitLength());
        // Both halves of the pair share one modulus.
        assertEquals(vk.getModulus(), pk.getModulus());
        assertEquals(BigInteger.valueOf(65537), pk.getPublicExponent());
        // Exponent {3} with index 9999 and the flag true still gives a 1024-bit key.
        assertEquals(1024, ((RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(
                RSAService.generateKeypair(1024, true, 9999, new byte[] {3}).get(1)))).getModulus().bitLength());
        // The same exponent with index 21 and the flag false is refused.
        assertThrows(IllegalArgumentException.class, () -> RSAService.generateKeypair(1024, false, 21, new byte[] {3}));
    }

    @Test
    void ec() throws Exception {
        // Curve id 2 gives a curve over a 384-bit field, and id 5 is refused.
        List<byte[]> pair = ECService.generateKeypair(2, 9999);
        ECPublicKey pk = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(pair.get(1)));
        assertEquals(384, pk.getParams().getCurve().getField().getFieldSize());
        assertThrows(IllegalArgumentException.class, () -> ECService.generateKeypair(5, 1));
    }

    @Test
    void sm2() {
        List<byte[]> pair = SM2Service.gennerateKeypair(0, true, 1024);
        // The private key is the big-endian scalar d; multiplying the generator by d and dropping
        // the 0x04 prefix must give the 64-byte public key.
        byte[] pk = GMNamedCurves.getByName("sm2p256v1").getG().multiply(new BigInteger(1, pair.get(0)))
                .normalize().getEncoded(false);
        assertArrayEquals(Arrays.copyOfRange(pk, 1, 65), pair.get(1));
        // Curve id 4 is refused.
        assertThrows(IllegalArgumentException.class, () -> SM2Service.gennerateKeypair(4, false, 1));
    }
}
