/*
 * Maps each two-character HSM command code to an enum constant that both sends the request and
 * unpacks the reply. The execute method builds the request as message_header, then the code, then
 * the caller's body, and sends it through the one Responder shared by all constants. It then hands
 * the raw reply to that constant's parseRecvMsg. Each parser skips the first recvmsg_min_length
 * bytes of the reply and slices fields out of the rest, using a length prefix, a fixed size or a
 * trailing check value. The slices come back as an unmodifiable list, and getInstance finds the
 * constant by its code.
 */
package cn.lanriza.hsm.command;

import cn.lanriza.hsm.config.Loader;
import cn.lanriza.hsm.enumeration.SecretKeyScheme;
import cn.lanriza.hsm.server.Responder;
import cn.lanriza.hsm.util.ByteBuffer;
import cn.lanriza.hsm.util.Hex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static cn.lanriza.hsm.util.Constant.message_header;
import static cn.lanriza.hsm.util.Constant.recvmsg_min_length;

/**
 * HSM 指令枚举类.</br>
 * <p>Hardware Security Module 指令枚举类</p>
 */
public enum Commands implements Command {
    /**
     * 1E 指令，对密码机命令授权/取消授权
     */
    cmd1E("1E", "对密码机命令授权/取消授权") {

        // When the reply runs past the prefix, only the single byte after it is returned as the
        // flag; otherwise the list still holds one element, an empty array, so callers always get
        // exactly one entry.
        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            if (recvMsg.length > recvmsg_min_length) {
                ByteBuffer buffer = new ByteBuffer(recvMsg);
                byte[] flag = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 1);
                return doList(flag);
            } else {
                return doList(new byte[0]);
            }
        }
    },
    /**
     * 33 指令，使用 RSA 私钥解密,返回明文
     */
    cmd33("33", "使用 RSA 私钥解密") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            // The four bytes after the prefix are decimal digit text, e.g. "0128" gives 128 data
            // bytes. Non-digit text makes Integer.parseInt throw, and execute turns that into an
            // IllegalStateException.
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            byte[] datalen = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 4);
            int len = Integer.parseInt(new String(datalen));
            byte[] data = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            return doList(data);
        }
    },
    /**
     * 34 指令，产生 RSA 密钥对
     */
    cmd34("34", "产生 RSA 密钥对") {
        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // Unlike cmd33, the length is read with subInteger rather than by parsing the text
            // here.
            int len = buffer.subInteger(recvmsg_min_length, recvmsg_min_length + 4);
            byte[] cvk = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            // Everything after the length-prefixed block is returned as the second element, with
            // no length check.
            byte[] pk = buffer.subBytesFromIndex(recvmsg_min_length + 4 + len);
            return doList(cvk, pk);
        }
    },
    /**
     * 35 指令，导入 RSA 私钥
     */
    cmd35("35", "导入 RSA 私钥") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            // No reply field is read; a one-element list holding an empty array is returned.
            return doList(new byte[0]);
        }
    },
    /**
     * 36 指令，导出 RSA 私钥
     */
    cmd36("36", "导出 RSA 私钥") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            // Same layout as cmd33: a four-digit decimal length, then exactly that many bytes.
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            byte[] datalen = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 4);
            int len = Integer.parseInt(new String(datalen));
            byte[] data = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            return doList(data);
        }
    },
    /**
     * 37 指令，使用 RSA 私钥做签名
     */
    cmd37("37", "使用 RSA 私钥做签名") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // The signature length is decimal text; any bytes after the signature are ignored.
            byte[] signlen = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 4);
            int len = Integer.parseInt(new String(signlen));
            byte[] data = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            return doList(data);
        }
    },
    /**
     * A0 指令，生成一把对称密钥
     */
    cmdA0("A0", "生成一把对称密钥") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // 16 = CHECK_VALUE_LENGTH
            byte[] key = buffer.subBytes(recvmsg_min_length + 1, recvMsg.length - 16);
            byte[] checkValue = buffer.subBytesFromIndex(recvMsg.length - 16);
            return doList(Hex.decode(new String(key)), Hex.decode(new String(checkValue)));
        }
    },
    /**
     * E0 指令，外带密钥加解密
     */
    cmdE0("E0", "外带密钥加解密") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            byte[] outmode = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 1);
            byte[] dlen = buffer.subBytes(recvmsg_min_length + 1, recvmsg_min_length + 4);
            // The three-character length is parsed in radix 16, so "020" gives 32.
            int len = Integer.parseInt(new String(dlen), 16); // 16进制
            // 输出模式为 '0' 时长度不变，否则按十六进制字符计为两倍
            len = outmode[0] == '0' ? len : (len * 2);
            byte[] msgData = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            byte[] iv = new byte[0];
            // The IV is taken only when bytes remain after the data. Otherwise the empty array is
            // still passed to Hex.decode as the second element.
            if (recvMsg.length > recvmsg_min_length + 4 + len) {
                iv = buffer.subBytesFromIndex(recvmsg_min_length + 4 + len);
            }
            return doList(msgData, Hex.decode(new String(iv)));
        }
    },
    /**
     * FK 指令，将 ZEK/ZAK 从 ZMK 转为 LMK 加密
     */
    cmdFK("FK", "将ZEK/ZAK从ZMK转为LMK加密") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // 16 = CHECK_VALUE_LENGTH
            byte[] key = buffer.subBytes(recvmsg_min_length + 1, recvMsg.length - 16);
            byte[] checkValue = buffer.subBytesFromIndex(recvMsg.length - 16);
            return doList(Hex.decode(new String(key)), Hex.decode(new String(checkValue)));
        }
    },
    /**
     * FM 指令，将 ZEK/ZAK 从 LMK 转为 ZMK 加密
     */
    cmdFM("FM", "将ZEK/ZAK从LMK转为ZMK加密") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // 16 = CHECK_VALUE_LENGTH
            byte[] key = buffer.subBytes(recvmsg_min_length + 1, recvMsg.length - 16);
            byte[] checkValue = buffer.subBytesFromIndex(recvMsg.length - 16);
            return doList(Hex.decode(new String(key)), Hex.decode(new String(checkValue)));
        }
    },
    /**
     * GI 指令，RSA 加密的密钥转加密为 LMK
     */
    cmdGI("GI", "RSA 加密的密钥转加密为 LMK") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // 16 = CHECK_VALUE_LENGTH
            byte[] key = buffer.subBytes(recvmsg_min_length + 17, recvMsg.length - 16);
            byte[] checkValue = buffer.subBytesFromIndex(recvMsg.length - 16);
            return doList(Hex.decode(new String(key)), Hex.decode(new String(checkValue)));
        }
    },

    /**
     * GM 指令，对一个数据块进行 HASH 计算
     */
    cmdGM("GM", "对一个数据块进行 HASH 计算") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // The whole remainder after the prefix is returned unparsed.
            byte[] data = buffer.subBytesFromIndex(recvmsg_min_length);
            return doList(data);
        }
    },
    /**
     * GO 指令，产生密钥并用指定的证书加密
     */
    cmdGO("GO", "产生密钥并用指定的证书加密") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);

            // The single scheme character chooses the key length through SecretKeyScheme.getBits.
            String scheme = new String(buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 1));
            int klen = SecretKeyScheme.getBits(scheme);

            // This slice starts at the scheme character itself, so the returned key keeps its
            // scheme prefix and is klen + 1 bytes long.
            byte[] keyByLMK = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 1 + klen);
            // The four-byte length sits right after the key. For example, with klen 32 the scheme
            // is at recvmsg_min_length, the length spans +33 to +37, and the certificate-encrypted
            // key starts at +37, which matches the +5 offset on the next line.
            int clen = buffer.subInteger(recvmsg_min_length + 1 + klen, recvmsg_min_length + 1 + klen + 4);
            byte[] keyByCert = buffer.subBytes(recvmsg_min_length + 5 + klen, recvmsg_min_length + 5 + klen + clen);
            return doList(keyByLMK, keyByCert);
        }
    },
    /**
     * GP 指令，将证书加密的密钥转为指定的LMK对加密，并返回
     */
    cmdGP("GP", "将证书加密的密钥转为指定的LMK对加密") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // Same scheme lookup as cmdGO, but only the LMK-encrypted key, with its scheme
            // character, is returned.
            String scheme = new String(buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 1));
            int klen = SecretKeyScheme.getBits(scheme);
            byte[] keyByLMK = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 1 + klen);
            return doList(keyByLMK);
        }
    },
    /**
     * GT 指令，HMAC计算
     */
    cmdGT("GT", "HMAC 计算") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // As with cmdGM, the remainder after the prefix is returned whole.
            byte[] data = buffer.subBytesFromIndex(recvmsg_min_length);
            return doList(data);
        }
    },

    /**
     * K1 指令，用产生SM2密钥对
     */
    cmdK1("K1", "用产生SM2密钥对") {
        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // SM2_PK_LENGTH; 64
            int clen = buffer.subInteger(recvmsg_min_length, recvmsg_min_length + 4);
            // The public key is a fixed 64 bytes right after the length-prefixed cipher key pair;
            // any further bytes are ignored.
            byte[] cipherKeypair = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + clen);
            byte[] publicKey = buffer.subBytes(recvmsg_min_length + 4 + clen, recvmsg_min_length + 4 + clen + 64);
            return doList(cipherKeypair, publicKey);
        }
    },
    /**
     * K3 指令，用SM2私钥做签名
     */
    cmdK3("K3", "用SM2私钥做签名") {
        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // SM2_SIGNATURE_LENGTH; 64
            byte[] data = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 64);
            return doList(data);
        }
    },
    /**
     * K4 指令，用SM2公钥做验签
     */
    cmdK4("K4", "用SM2公钥做验签") {
        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            // The reply carries nothing to extract, so a single empty array is returned.
            return doList(new byte[0]);
        }
    },

    /**
     * L1 指令，产生 ECC 密钥对
     */
    cmdL1("L1", "产生 ECC 密钥对") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // Same layout as cmd34: a length from subInteger, that many bytes, then the rest as
            // the public key.
            int clen = buffer.subInteger(recvmsg_min_length, recvmsg_min_length + 4);
            byte[] ckey = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + clen);
            byte[] pk = buffer.subBytesFromIndex(recvmsg_min_length + 4 + clen);
            return doList(ckey, pk);
        }
    },
    /**
     * L5 指令，导出 ECC 密钥对
     */
    cmdL5("L5", "导出 ECC 密钥对") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            byte[] dlen = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 4);
            // Unlike cmdL1, this length is decimal text parsed with Integer.parseInt.
            int len = Integer.parseInt(new String(dlen));
            byte[] ckey = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            byte[] pk = buffer.subBytesFromIndex(recvmsg_min_length + 4 + len);
            return doList(ckey, pk);
        }
    },
    /**
     * L6 指令，ECC 密钥协商
     */
    cmdL6("L6", "ECC 密钥协商") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            byte[] vklen = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 4);
            // The length gives the size of the agreed secret; the bytes after it are returned as
            // the public key.
            int len = Integer.parseInt(new String(vklen));
            byte[] secret = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            byte[] pk = buffer.subBytesFromIndex(recvmsg_min_length + 4 + len);
            return doList(secret, pk);
        }
    },

    /**
     * L7 指令，使用证书进行签名
     */
    cmdL7("L7", "使用证书进行签名") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // Only the length-prefixed signature is returned; trailing bytes are ignored.
            int len = buffer.subInteger(recvmsg_min_length, recvmsg_min_length + 4);
            byte[] sign = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            return doList(sign);
        }
    },
    /**
     * L8 指令，导入 ECC 密钥对
     */
    cmdL8("L8", "导入 ECC 密钥对") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            // A single empty array, as in cmd35 and cmdK4.
            return doList(new byte[0]);
        }
    },
    /**
     * L9 指令，AES/GCM/NOPADDING 算法加解密数据
     */
    cmdL9("L9", "AES/GCM/NOPADDING 算法加解密数据") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            byte[] datalen = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 4);
            // The length counts decoded bytes, while the field holds two hex characters per byte.
            // For example, "0016" reads 32 characters and Hex.decode turns them into 16 bytes.
            int len = Integer.parseInt(new String(datalen));
            byte[] data = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len * 2);
            return doList(Hex.decode(new String(data)));
        }
    },
    /**
     * LC 指令，证书加密数据
     */
    cmdLC("LC", "证书加密数据") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // The length comes from subInteger, and the ciphertext is returned as raw bytes
            // without hex decoding.
            int len = buffer.subInteger(recvmsg_min_length, recvmsg_min_length + 4);
            byte[] ciphertext = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            return doList(ciphertext);
        }
    },
    /**
     * LD 指令，证书解密数据
     */
    cmdLD("LD", "证书解密数据") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // Mirrors cmdLC: a length-prefixed plaintext returned without hex decoding.
            int len = buffer.subInteger(recvmsg_min_length, recvmsg_min_length + 4);
            byte[] plaintext = buffer.subBytes(recvmsg_min_length + 4, recvmsg_min_length + 4 + len);
            return doList(plaintext);
        }
    },
    /**
     * M8 指令，SM3 算法计算数据的摘要值
     */
    cmdM8("M8", "SM3 算法计算数据的摘要值") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // SM3_DIGEST_LENGTH = 32
            byte[] data = buffer.subBytes(recvmsg_min_length, recvmsg_min_length + 32);
            return doList(data);
        }
    },

    /**
     * TO 指令，产生指定摘要类型的数据摘要
     */
    cmdTO("TO", "产生指定摘要类型的数据摘要") {

        @Override
        public List<byte[]> parseRecvMsg(byte[] recvMsg) {
            ByteBuffer buffer = new ByteBuffer(recvMsg);
            // The whole remainder after the prefix is returned, as in cmdGM and cmdGT.
            byte[] data = buffer.subBytesFromIndex(recvmsg_min_length);
            return doList(data);
        }
    };

    /**
     * Declared without static, so this is an instance field and each constant holds its own
     * reference to the logger for the same class.
     */
    Logger logger = LoggerFactory.getLogger(Commands.class);

    /**
     * 指令发送模块
     */
    private static final Responder responder = Loader.getResponder();

    /**
     * The wire code: it is inserted into every request and is the key that getInstance compares
     * against.
     */
    private final String name;

    /**
     * Used only by toString.
     */
    private final String description;

    /**
     * 接收报文的信息进行解析后返回的信息列表.</br>
     * 不同的指令应该实现该方法
     * @param recvMsg src数组
     * @return {@link List} 实例对象
     */
    protected List<byte[]> parseRecvMsg(byte[] recvMsg) {
        // Every constant above overrides this method, so the null default is never returned for
        // them.
        return null;
    }

    /**
     * 执行指令.</br>
     * 发送指令报文到加密机模块，返回结果信息等待{@link Commands#parseRecvMsg(byte[])}。
     * @param message 待执行的指令要素
     * @return {@link List} 实例对象（<b>该类支持通过字节下标获取指定的数据</b>）
     */
    @Override
    public List<byte[]> execute(ByteBuffer message) {
        // The order is fixed: header, then command code, then the caller's body. For example,
        // cmdA0 sends message_header followed by "A0" and then the body bytes.
        byte[] sendmsg = new ByteBuffer(message_header).append(name).append(message.toBytes()).toBytes();
        try {
            // Both the send and the parse run inside this try, so transport errors, slicing errors
            // and number-format errors all end up as an IllegalStateException that names the
            // command code.
            byte[] recvmsg = responder.response(sendmsg);
            return parseRecvMsg(recvmsg);
        } catch (Exception e) {
            String error = new StringBuilder()
                    .append("execute command ")
                    .append(name)
                    .append(" failed.")
                    .toString();
            logger.error(error, e);
            throw new IllegalStateException(error, e);
        }
    }

    /**
     * 获取指定指令名称的指令实现.
     * 依据指令名称获取指定的{@link Commands}实例对象，若不存在返回异常
     * @param name 指令名称
     * @return  指令实现实例对象
     * {@link IllegalArgumentException} 指定的指令名不在实现中异常
     */
    public static Command getInstance(String name) {
        // This is a linear scan on the wire code, not Enum.valueOf, because constant names carry
        // the "cmd" prefix. String.equals is case-sensitive, so "A0" returns cmdA0 while "a0"
        // throws.
        for (Commands cmd : values()) {
            if (cmd.name.equals(name)) {
                return cmd;
            }
        }
        throw new IllegalArgumentException(new StringBuilder().append("no such command named [").append(name).append("]").toString());
    }

    /**
     * {@link List}实例封装一系列的数据列表.</br>
     * 使用该方法封装数据，子类使用方便
     * @param bytes 参数列表
     * @return  {@link List} 实例对象
     */
    protected List<byte[]> doList(byte[]... bytes) {
        // Only the list is made read-only. The arrays added are the same objects passed in, so
        // their contents can still be changed.
        List<byte[]> list = new ArrayList<>();
        for (byte[] bytesItem : bytes) {
            list.add(bytesItem);
        }
        return Collections.unmodifiableList(list);
    }

    Commands(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public String toString() {
        // For example, cmdGM prints as "[GM:对一个数据块进行 HASH 计算]".
        return String.format("[%s:%s]", name, description);
    }
}
