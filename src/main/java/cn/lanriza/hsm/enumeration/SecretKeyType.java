/*
 * Maps each key-type name to a three-character type code. The codes repeat: PVK, TPK and TMK share
 * 002, and CVK and CSCK share 402, so a code does not identify one constant.
 */
package cn.lanriza.hsm.enumeration;

/**
 * 密钥类型
 */
public enum SecretKeyType {
    ZMK("000"),
    ZMKComp("100"),
    KML("200"),

    ZPK("001"),

    PVK("002"),
    TPK("002"),
    TMK("002"),
    CVK("402"),
    CSCK("402"),
    TAK("003"),


    WWK("006"),
    EDK("007"),
    ZAK("008"),
    BDK("009"),
    MK_AC("109"),
    MK_SMI("209"),
    MK_SMC("309"),
    MK_DAK("409"),
    MK_DN("509"),
    ZEK("00A"),

    RSA_SK("00C");

    private final String type;

    private SecretKeyType(final String type) {
        this.type = type;
    }

    public final String getType() {
        return type;
    }
}
