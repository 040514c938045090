/*
 * Signs with SM2Service both a raw 32-byte digest and a user id plus message, and checks each
 * signature through the service and through BouncyCastle's SM2Signer.
 */
package cn.lanriza.hsm.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanriza.hsm.HSMTestBase;

import java.util.List;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.Test;

class SM2ServiceTest extends HSMTestBase {

    @Test
    void signsAndVerifies() {
        List<byte[]> pair = SM2Service.gennerateKeypair(0, false, 2);
        byte[] vk = pair.get(0);
        byte[] pk = pair.get(1);
        byte[] index = "0002".getBytes();
        byte[] e = new byte[32];
        e[0] = 1;
        byte[] sign = SM2Service.signWithSM2(vk, e);
        assertTrue(SM2Service.verfyWithSM2(pk, sign, e));
        // Naming the key by its index, 2, verifies the same signature as passing the public key
        // bytes.
        assertTrue(SM2Service.verfyWithSM2(index, sign, e));

        byte[] userid = "1234567812345678".getBytes();
        byte[] data = "message".getBytes();
        sign = SM2Service.signWithSM2(index, userid, data);
        assertTrue(SM2Service.verifyWithSM2(pk, sign, userid, data));
        // an independent SM2 implementation accepts it too
        X9ECParameters curve = GMNamedCurves.getByName("sm2p256v1");
        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
        // Prepending 0x04 turns the 64-byte x||y into an uncompressed point encoding, and
        // PlainDSAEncoding reads the signature as 32-byte r followed by 32-byte s.
        verifier.init(false, new ParametersWithID(new ECPublicKeyParameters(curve.getCurve().decodePoint(
                Arrays.prepend(pk, (byte) 4)), new ECDomainParameters(curve)), userid));
        verifier.update(data, 0, data.length);
        assertTrue(verifier.verifySignature(sign));

        sign[10] ^= 1;
        // One flipped bit in r must fail both verify calls with HSM error 01; the copy is needed
        // because sign was reassigned, and a lambda may capture only effectively final locals.
        byte[] wrong = sign;
        assertHSMError("01", () -> SM2Service.verifyWithSM2(pk, wrong, userid, data));
        assertHSMError("01", () -> SM2Service.verfyWithSM2(pk, wrong, e));
    }
}
