/*
 * Sends text and hex frames to the stub server on loopback and compares the raw replies.
 */
package cn.lanriza.hsm.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.lanriza.hsm.HSMTestBase;

import org.junit.jupiter.api.Test;

class CommunicateWithHSMTest extends HSMTestBase {

    @Test
    void sendsTextAndHexMessages() {
        CommunicateWithHSM hsm = new CommunicateWithHSM("127.0.0.1", STUB.getPort());
        // 1E with '2' asks whether A0 is authorized; the reply is 1F, error 00, then '0' for not.
        assertEquals(HEADER + "1F000", hsm.communicateWithASC(HEADER + "1E2A0"));
        // TO with hash id 0 takes the SHA-1 of the three bytes "abc".
        assertEquals(Hex.encode(HEADER + "TP00") + "A9993E364706816ABA3E25717850C26C9CD0D89D",
                hsm.communicateWithHex(Hex.encode(HEADER + "TO00003abc")));
        // an HSM error comes back as the exception's text
        assertEquals("[60:无此命令]", hsm.communicateWithASC(HEADER + "ZZ"));
    }
}
