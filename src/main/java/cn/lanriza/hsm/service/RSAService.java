/*
 * Validates the parameters for RSA key pair generation, builds the request and sends it as command
 * 34, returning the response fields.
 */
package cn.lanriza.hsm.service;

import static cn.lanriza.hsm.util.Checker.checkArgument;
import static cn.lanriza.hsm.util.Checker.checkNotNull;

import cn.lanriza.hsm.command.Commands;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Hex;

import java.util.List;

/**
 * RSA 密码服务类
 *
 */
public final class RSAService {

    private RSAService() {}

    
    public static List<byte[]> generateKeypair(int bits, boolean extendsIndex, int index, byte[] exponent) {
        checkArgument(bits % 8 == 0, "illeal modulus bits:%d", bits);

        if (extendsIndex) {
            // Extended indexes allow 1 to 1024 or 9999; standard ones allow 0 to 20 or 99.
            checkArgument(index >= 1 && index <= 1024 || index == 9999, "illegal index:%d", index);
        } else {
            checkArgument(index >= 0 && index <= 20 || index == 99, "illegal index:%d", index);
        }

        checkNotNull(exponent, "illegal exponent:%s", Hex.encode(exponent));

        // Example: 1024 bits, standard index 5 and a 3-byte exponent build "1024" + "05" + "0003"
        // + exponent bytes; extended mode adds "K" and a 4-digit index.
        ByteBuffer buffer = new ByteBuffer("%04d%s", bits, (extendsIndex ? "K" : ""));

        buffer = extendsIndex
                ? buffer.append("%04d%04d", index, exponent.length).append(exponent)
                : buffer.append("%02d%04d", index, exponent.length).append(exponent);

        return Commands.cmd34.execute(buffer);
    }
}
