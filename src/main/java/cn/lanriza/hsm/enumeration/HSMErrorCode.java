/*
 * Lists the two-digit status codes an HSM reply can carry, each paired with a Chinese description.
 * of turns a numeric code into its constant, and toString renders both parts for messages. The
 * codes are not contiguous: 35, 37–39, 44–45, 48, 50, 54–58, 70–73, 84, 87, 89, 95, 96 and 99 have
 * no constant, so of rejects them.
 */
package cn.lanriza.hsm.enumeration;

/**
 * HSM 安全加密机错误码
 * <pre>
 * &nbsp;errCode&nbsp;&nbsp;&nbsp;remark
 * &nbsp;&nbsp;00&nbsp;&nbsp;&nbsp;&nbsp;没有错误
 * &nbsp;&nbsp;01&nbsp;&nbsp;&nbsp;&nbsp;确认错误/输入密钥奇偶校验错误警告/数据校验错误/验签失败
 * &nbsp;&nbsp;02&nbsp;&nbsp;&nbsp;&nbsp;密钥长度错误（不符合算法要求）/密钥校验值错误
 * &nbsp;&nbsp;03&nbsp;&nbsp;&nbsp;&nbsp;消息类型错误/RSA密钥用途不匹配
 * &nbsp;&nbsp;04&nbsp;&nbsp;&nbsp;&nbsp;无效密钥类型错误/模式标志错
 * &nbsp;&nbsp;05&nbsp;&nbsp;&nbsp;&nbsp;无效密钥长度标识/无效的HASH标志/无效的方案id/无效的消息块号
 * &nbsp;&nbsp;06&nbsp;&nbsp;&nbsp;&nbsp;无效的密钥长度/偏移量错误
 * &nbsp;&nbsp;07&nbsp;&nbsp;&nbsp;&nbsp;无效的附加标识/填充模式错误
 * &nbsp;&nbsp;08&nbsp;&nbsp;&nbsp;&nbsp;密钥标志错误/Pin长度错误/数据长度错误
 * &nbsp;&nbsp;09&nbsp;&nbsp;&nbsp;&nbsp;标志错误
 * &nbsp;&nbsp;10&nbsp;&nbsp;&nbsp;&nbsp;源密钥奇偶校验错/算法标志错误
 * &nbsp;&nbsp;11&nbsp;&nbsp;&nbsp;&nbsp;目的密钥奇偶校验错/密钥为全0/Mac标志错误
 * &nbsp;&nbsp;12&nbsp;&nbsp;&nbsp;&nbsp;用户存储区域的内容无效。重启、掉电或重写/Mac算法错误/索引无密钥
 * &nbsp;&nbsp;13&nbsp;&nbsp;&nbsp;&nbsp;主密钥奇偶校验错/读取主密钥错误
 * &nbsp;&nbsp;14&nbsp;&nbsp;&nbsp;&nbsp;LMK对02-03加密下的PIN失效/私钥成分错误
 * &nbsp;&nbsp;15&nbsp;&nbsp;&nbsp;&nbsp;无效的输入数据（无效的格式，无效的字符，或者没有提供足够的数据）
 * &nbsp;&nbsp;16&nbsp;&nbsp;&nbsp;&nbsp;控制台或打印机没有准备好或者没有连接好/密码长度或内容错误
 * &nbsp;&nbsp;17&nbsp;&nbsp;&nbsp;&nbsp;HSM指令不在授权状态，或者不能清除PIN输出，或者两种情况都有
 * &nbsp;&nbsp;18&nbsp;&nbsp;&nbsp;&nbsp;没有装载文档格式定义/数据长度错误
 * &nbsp;&nbsp;19&nbsp;&nbsp;&nbsp;&nbsp;指定的Diebold表无效/校验数内容错误
 * &nbsp;&nbsp;20&nbsp;&nbsp;&nbsp;&nbsp;PIN块没有包含有效值/Id标志与密钥标志不匹配
 * &nbsp;&nbsp;21&nbsp;&nbsp;&nbsp;&nbsp;无效的索引值，或者索引块数导致了溢出/Pin长度错误/Id标志与密钥标志不匹配
 * &nbsp;&nbsp;22&nbsp;&nbsp;&nbsp;&nbsp;无效的账号/Pin明文错误
 * &nbsp;&nbsp;23&nbsp;&nbsp;&nbsp;&nbsp;无效的PIN块格式代码
 * &nbsp;&nbsp;24&nbsp;&nbsp;&nbsp;&nbsp;PIN长度小于4或大于12
 * &nbsp;&nbsp;25&nbsp;&nbsp;&nbsp;&nbsp;十进制表错误、运算数据内容不符合标准
 * &nbsp;&nbsp;26&nbsp;&nbsp;&nbsp;&nbsp;无效的密钥方案/无效的算法方案
 * &nbsp;&nbsp;27&nbsp;&nbsp;&nbsp;&nbsp;不匹配的密钥长度
 * &nbsp;&nbsp;28&nbsp;&nbsp;&nbsp;&nbsp;无效的密钥类型
 * &nbsp;&nbsp;29&nbsp;&nbsp;&nbsp;&nbsp;密钥函数被禁止
 * &nbsp;&nbsp;30&nbsp;&nbsp;&nbsp;&nbsp;参考数无效
 * &nbsp;&nbsp;31&nbsp;&nbsp;&nbsp;&nbsp;密钥方案错
 * &nbsp;&nbsp;32&nbsp;&nbsp;&nbsp;&nbsp;用户ID错
 * &nbsp;&nbsp;33&nbsp;&nbsp;&nbsp;&nbsp;输入的离散次数错
 * &nbsp;&nbsp;34&nbsp;&nbsp;&nbsp;&nbsp;离散次数错
 * &nbsp;&nbsp;36&nbsp;&nbsp;&nbsp;&nbsp;密钥算法标志错
 * &nbsp;&nbsp;40&nbsp;&nbsp;&nbsp;&nbsp;无效的固件校验和
 * &nbsp;&nbsp;41&nbsp;&nbsp;&nbsp;&nbsp;内部的硬件/软件错：RAM已坏，无效的错误代码，等等
 * &nbsp;&nbsp;42&nbsp;&nbsp;&nbsp;&nbsp;DES错误
 * &nbsp;&nbsp;43&nbsp;&nbsp;&nbsp;&nbsp;RSA密钥错误
 * &nbsp;&nbsp;46&nbsp;&nbsp;&nbsp;&nbsp;数据长度错误
 * &nbsp;&nbsp;47&nbsp;&nbsp;&nbsp;&nbsp;DSP错误
 * &nbsp;&nbsp;49&nbsp;&nbsp;&nbsp;&nbsp;私钥错误
 * &nbsp;&nbsp;51&nbsp;&nbsp;&nbsp;&nbsp;密钥奇偶校验错误
 * &nbsp;&nbsp;52&nbsp;&nbsp;&nbsp;&nbsp;参考数错误
 * &nbsp;&nbsp;53&nbsp;&nbsp;&nbsp;&nbsp;密钥模式错误
 * &nbsp;&nbsp;59&nbsp;&nbsp;&nbsp;&nbsp;动态口令验证偏移超出时间窗口
 * &nbsp;&nbsp;60&nbsp;&nbsp;&nbsp;&nbsp;无此命令
 * &nbsp;&nbsp;61&nbsp;&nbsp;&nbsp;&nbsp;证书不存在
 * &nbsp;&nbsp;62&nbsp;&nbsp;&nbsp;&nbsp;证书私钥索引无效或私钥索引下无密钥
 * &nbsp;&nbsp;63&nbsp;&nbsp;&nbsp;&nbsp;证书HASHID错或证书算法错
 * &nbsp;&nbsp;64&nbsp;&nbsp;&nbsp;&nbsp;证书公私钥不匹配
 * &nbsp;&nbsp;65&nbsp;&nbsp;&nbsp;&nbsp;证书签名错
 * &nbsp;&nbsp;66&nbsp;&nbsp;&nbsp;&nbsp;证书验证证书链错
 * &nbsp;&nbsp;67&nbsp;&nbsp;&nbsp;&nbsp;证书不在有效期
 * &nbsp;&nbsp;68&nbsp;&nbsp;&nbsp;&nbsp;证书在CRL列表内
 * &nbsp;&nbsp;69&nbsp;&nbsp;&nbsp;&nbsp;证书验签失败
 * &nbsp;&nbsp;74&nbsp;&nbsp;&nbsp;&nbsp;无效摘要信息语法（仅仅无哈希模式）
 * &nbsp;&nbsp;75&nbsp;&nbsp;&nbsp;&nbsp;无效公钥/私钥对/数据校验失败
 * &nbsp;&nbsp;76&nbsp;&nbsp;&nbsp;&nbsp;公钥长度错误/签名长度错误
 * &nbsp;&nbsp;77&nbsp;&nbsp;&nbsp;&nbsp;明文数据块错误/无效的输入数据（无效的格式，无效的字符，或者没有提供足够的数据）
 * &nbsp;&nbsp;78&nbsp;&nbsp;&nbsp;&nbsp;私钥长度错误
 * &nbsp;&nbsp;79&nbsp;&nbsp;&nbsp;&nbsp;哈希算法对象标识错误
 * &nbsp;&nbsp;80&nbsp;&nbsp;&nbsp;&nbsp;数据长度错误/MAC数据（或其它数据）的长度大于或小于指定的长度
 * &nbsp;&nbsp;81&nbsp;&nbsp;&nbsp;&nbsp;密钥长度错/解密后明文数据长度错,数据填充错/分隔符错误
 * &nbsp;&nbsp;82&nbsp;&nbsp;&nbsp;&nbsp;索引号不在范围内
 * &nbsp;&nbsp;83&nbsp;&nbsp;&nbsp;&nbsp;存储RSA密钥错误
 * &nbsp;&nbsp;85&nbsp;&nbsp;&nbsp;&nbsp;索引中无RSA密钥
 * &nbsp;&nbsp;86&nbsp;&nbsp;&nbsp;&nbsp;RSA公钥错误
 * &nbsp;&nbsp;88&nbsp;&nbsp;&nbsp;&nbsp;RSA公钥错误
 * &nbsp;&nbsp;90&nbsp;&nbsp;&nbsp;&nbsp;HSM接收的请求信息中的数据奇偶校验错
 * &nbsp;&nbsp;91&nbsp;&nbsp;&nbsp;&nbsp;纵向冗余校验（LRC）字符不匹配对输入数据所计算出的值/（当HSM接收到一个透明的异步包时）
 * &nbsp;&nbsp;92&nbsp;&nbsp;&nbsp;&nbsp;计数值（命令/数据域）不在有效范围内，或者不正确/（当HSM接收到一个透明的异步包时）
 * &nbsp;&nbsp;93&nbsp;&nbsp;&nbsp;&nbsp;证书解析失败
 * &nbsp;&nbsp;94&nbsp;&nbsp;&nbsp;&nbsp;证书DN错
 * &nbsp;&nbsp;97&nbsp;&nbsp;&nbsp;&nbsp;解密错
 * &nbsp;&nbsp;98&nbsp;&nbsp;&nbsp;&nbsp;私钥授权码认证失败
 * </pre>
 */
public enum HSMErrorCode {

    /**
     * Its remark reads as no error, so this is the success code among the constants; every other
     * constant describes a failure.
     */
    HSM00("00", "没有错误"),
    HSM01("01", "确认错误/输入密钥奇偶校验错误警告/数据校验错误/验签失败"),
    HSM02("02", "密钥长度错误（不符合算法要求）/密钥校验值错误"),
    HSM03("03", "消息类型错误/RSA密钥用途不匹配"),
    HSM04("04", "无效密钥类型错误/模式标志错"),
    HSM05("05", "无效密钥长度标识/无效的HASH标志/无效的方案id/无效的消息块号"),
    HSM06("06", "无效的密钥长度/偏移量错误"),
    HSM07("07", "无效的附加标识/填充模式错误"),
    HSM08("08", "密钥标志错误/Pin长度错误/数据长度错误"),
    HSM09("09", "标志错误"),
    HSM10("10", "源密钥奇偶校验错/算法标志错误"),
    HSM11("11", "目的密钥奇偶校验错/密钥为全0/Mac标志错误"),
    HSM12("12", "用户存储区域的内容无效。重启、掉电或重写/Mac算法错误/索引无密钥"),
    HSM13("13", "主密钥奇偶校验错/读取主密钥错误"),
    HSM14("14", "LMK对02-03加密下的PIN失效/私钥成分错误"),
    HSM15("15", "无效的输入数据（无效的格式，无效的字符，或者没有提供足够的数据）"),
    HSM16("16", "控制台或打印机没有准备好或者没有连接好/密码长度或内容错误"),
    HSM17("17", "HSM指令不在授权状态，或者不能清除PIN输出，或者两种情况都有"),
    HSM18("18", "没有装载文档格式定义/数据长度错误"),
    HSM19("19", "指定的Diebold表无效/校验数内容错误"),
    HSM20("20", "PIN块没有包含有效值/Id标志与密钥标志不匹配"),
    /**
     * This remark repeats clauses found elsewhere: the Id-flag mismatch also appears in HSM20 and
     * the Pin length error in HSM08. The remark text alone therefore cannot tell you which code
     * was returned.
     */
    HSM21("21", "无效的索引值，或者索引块数导致了溢出/Pin长度错误/Id标志与密钥标志不匹配"),
    HSM22("22", "无效的账号/Pin明文错误"),
    HSM23("23", "无效的PIN块格式代码"),
    HSM24("24", "PIN长度小于4或大于12"),
    HSM25("25", "十进制表错误、运算数据内容不符合标准"),
    HSM26("26", "无效的密钥方案/无效的算法方案"),
    HSM27("27", "不匹配的密钥长度"),
    HSM28("28", "无效的密钥类型"),
    HSM29("29", "密钥函数被禁止"),
    HSM30("30", "参考数无效"),
    HSM31("31", "密钥方案错"),
    HSM32("32", "用户ID错"),
    HSM33("33", "输入的离散次数错"),
    HSM34("34", "离散次数错"),
    HSM36("36", "密钥算法标志错"),
    HSM40("40", "无效的固件校验和"),
    HSM41("41", "内部的硬件/软件错：RAM已坏，无效的错误代码，等等"),
    HSM42("42", "DES错误"),
    HSM43("43", "RSA密钥错误"),
    HSM46("46", "数据长度错误"),
    HSM47("47", "DSP错误"),
    HSM49("49", "私钥错误"),
    HSM51("51", "密钥奇偶校验错误"),
    HSM52("52", "参考数错误"),
    HSM53("53", "密钥模式错误"),
    HSM59("59", "动态口令验证偏移超出时间窗口"),
    HSM60("60", "无此命令"),
    HSM61("61", "证书不存在"),
    HSM62("62", "证书私钥索引无效或私钥索引下无密钥"),
    HSM63("63", "证书HASHID错或证书算法错"),
    HSM64("64", "证书公私钥不匹配"),
    HSM65("65", "证书签名错"),
    HSM66("66", "证书验证证书链错"),
    HSM67("67", "证书不在有效期"),
    HSM68("68", "证书在CRL列表内"),
    HSM69("69", "证书验签失败"),
    HSM74("74", "无效摘要信息语法（仅仅无哈希模式）"),
    HSM75("75", "无效公钥/私钥对/数据校验失败"),
    HSM76("76", "公钥长度错误/签名长度错误"),
    HSM77("77", "明文数据块错误/无效的输入数据（无效的格式，无效的字符，或者没有提供足够的数据）"),
    HSM78("78", "私钥长度错误"),
    HSM79("79", "哈希算法对象标识错误"),
    HSM80("80", "数据长度错误/MAC数据（或其它数据）的长度大于或小于指定的长度"),
    HSM81("81", "密钥长度错/解密后明文数据长度错,数据填充错/分隔符错误"),
    HSM82("82", "索引号不在范围内"),
    HSM83("83", "存储RSA密钥错误"),
    HSM85("85", "索引中无RSA密钥"),
    HSM86("86", "RSA公钥错误"),
    /**
     * Same remark as HSM86, so only the code tells these two apart.
     */
    HSM88("88", "RSA公钥错误"),
    HSM90("90", "HSM接收的请求信息中的数据奇偶校验错"),
    HSM91("91", "纵向冗余校验（LRC）字符不匹配对输入数据所计算出的值/（当HSM接收到一个透明的异步包时）"),
    HSM92("92", "计数值（命令/数据域）不在有效范围内，或者不正确/（当HSM接收到一个透明的异步包时）"),
    HSM93("93", "证书解析失败"),
    HSM94("94", "证书DN错"),
    HSM97("97", "解密错"),
    HSM98("98", "私钥授权码认证失败");

    /**
     * Always two characters with a leading zero, matching the %02d format that of builds for its
     * lookup.
     */
    private final String code;

    /**
     * Many remarks join alternative meanings with slashes, and the code alone does not say which
     * of them applies.
     */
    private final String remark;

    private HSMErrorCode(String code, String remark) {
        this.code = code;
        this.remark = remark;
    }

    @Override
    public String toString() {
        // For example, HSM42 renders as "[42:DES错误]", putting the code and the description in one
        // bracketed string.
        return "[" + code + ":" + remark + "]";
    }

    public final String getCode() {
        return code;
    }

    public final String getRemark() {
        return remark;
    }

    public static HSMErrorCode of(int code) {
        // The number is zero-padded to two digits, so 5 becomes "05" and 42 stays "42". Values
        // such as 100 or -1 format to "100" and "-1" and can never match a two-character code.
        String name = String.format("%02d", code);
        // A linear scan over all 77 constants in declaration order. values() returns a new array
        // on every call.
        for (HSMErrorCode err : values()) {
            if ( err.getCode().equals(name) ) {
                return err;
            }
        }
        // An unknown code throws IllegalAccessError. This is an Error, so handlers that catch only
        // Exception will not intercept it.
        throw new IllegalAccessError("no such error code named [" + name + "]");
    }
}
