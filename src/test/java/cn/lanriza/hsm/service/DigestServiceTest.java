/*
 * Checks DigestService's SM3 over plain data, its SM3 with an SM2 public key and user id, and its
 * digests by hash id, against known values, Bouncy Castle and the JCA. The second test ties
 * DigestService to SM2Service: a digest made here must be the value that SM2Service.verfyWithSM2
 * checks a signature against.
 */
package cn.lanriza.hsm.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanriza.hsm.HSMTestBase;
import cn.lanriza.hsm.util.Hex;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.junit.jupiter.api.Test;

class DigestServiceTest extends HSMTestBase {

    @Test
    void sm3OfData() {
        // This is the standard SM3 sample digest of "abc".
        assertArrayEquals(Hex.decode("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0"),
                DigestService.hashWithSM3("abc".getBytes()));
        assertThrows(NullPointerException.class, () -> DigestService.hashWithSM3(null));
    }

    /** The digest with a public key and user id is the e that an SM2 signature over the data signs. */
    @Test
    void sm3WithPublicKeyAndUserId() throws Exception {
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(new ECKeyGenerationParameters(
                new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN()), new SecureRandom()));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        byte[] userid = "ALICE123@YAHOO.COM".getBytes();
        byte[] data = "message digest".getBytes();
        // PlainDSAEncoding gives r and s as raw 32-byte halves, 64 bytes in total, not DER.
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
        signer.init(true, new ParametersWithID(pair.getPrivate(), userid));
        signer.update(data, 0, data.length);
        byte[] sign = signer.generateSignature();
        byte[] pk = ((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false);
        // The uncompressed point is 0x04 followed by X and Y, so dropping the first byte gives the
        // 64-byte key that the services take.
        pk = Arrays.copyOfRange(pk, 1, pk.length);

        // e is SM3 over the user's Z value, built from the user id and public key, followed by the
        // data, which is exactly what SM2Signer signed.
        byte[] e = DigestService.hashWithSM3(pk, userid, data);
        assertTrue(SM2Service.verfyWithSM2(pk, sign, e));
        // A 65-byte key, the length with the 0x04 byte still on, is refused.
        assertThrows(IllegalArgumentException.class, () -> DigestService.hashWithSM3(new byte[65], userid, data));
    }

    @Test
    void digestByHashId() throws Exception {
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("abc".getBytes()),
                DigestService.hashDataBlock(3, "abc".getBytes()));
        // Hash id 3 is SHA-256, and id 6 is refused.
        assertThrows(IllegalArgumentException.class, () -> DigestService.hashDataBlock(6, "abc".getBytes()));
    }
}
