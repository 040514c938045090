/*
 * Tells a key index from key material for the service classes.
 */
package cn.lanriza.hsm.service;

import static cn.lanriza.hsm.util.Checker.checkNotNull;

/**
 * 服务工具类 
 *
 */
final class ServiceUtil {
    
    private ServiceUtil() {}
    
    /**
     * 4字节的密钥视为密钥索引，否则返回-1
     */
    public static int getIndex(byte[] key){
        checkNotNull(key, "key must not be null.");
        
        // A 4-byte key is parsed as decimal digits, e.g. "0012" gives 12; non-digit bytes make
        // parseInt throw NumberFormatException.
        if(key.length == 4){
            return Integer.parseInt(new String(key));
        }
        
        return -1;
    }

}
