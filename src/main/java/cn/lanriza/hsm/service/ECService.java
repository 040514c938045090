/*
 * Asks the device, through cmdL1, to generate an elliptic-curve key pair for a curve number and
 * key index, and returns every response field.
 */
package cn.lanriza.hsm.service;

import cn.lanriza.hsm.command.Commands;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Checker;

import java.util.List;

public final class ECService {

    private ECService() {
    }

    /**
     * 生成椭圆曲线密钥对
     *
     * @param curve 椭圆曲线（1-4）
     * @param index 密钥索引（1-1024 或 9999）
     * @return 生成的密钥对数据
     */
    public static List<byte[]> generateKeypair(int curve, int index) {
        Checker.checkArgument(curve >= 1 && curve <= 4, "curve=%d", curve);
        Checker.checkArgument((index >= 1 && index <= 1024) || index == 9999, "index=%d", index);

        // The curve is one digit and the index is four, so curve 2 with index 7 gives 20007.
        ByteBuffer buffer = new ByteBuffer("%d%04d", curve, index);
        return Commands.cmdL1.execute(buffer);
    }
}
