package cn.lanriza.hsm.command;

import cn.lanriza.hsm.util.ByteBuffer;

import java.util.List;

/**
 * HSM 指令接口类.
 * <p>HSM 指令统一抽象接口类</p>
 */
public interface Command {

    /**
     * 执行指定的指令.
     * @param message 待执行的指令要素
     * @return 返回执行结果的相关数据
     */
    List<byte[]> execute(ByteBuffer message);

}
