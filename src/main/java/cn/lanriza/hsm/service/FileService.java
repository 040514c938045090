/*
 * Encrypts a plain file into a cipher file, or decrypts it back, by streaming it in chunks through
 * the ECB methods of a symmetric service class chosen by algorithm name. getInstance checks its
 * arguments, finds the class by reflection and binds its encryptWithECB and decryptWithECB methods
 * to the two files. cryptoWithECB then reads, transforms and writes each chunk in turn. On
 * encryption it adds PKCS5 padding to the last chunk; on decryption it strips the padding after
 * decrypting the last chunk.
 */
package cn.lanriza.hsm.service;

import cn.lanriza.hsm.enumeration.SecretKeyType;
import cn.lanriza.hsm.util.Checker;
import cn.lanriza.hsm.util.DataPadding;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件操作服务类 
 *
 */
public final class FileService {

	public static final String ALGORITHM_DES = "DES";
	
	public static final String ALGORITHM_AES = "AES";
	
	public static final String ALGORITHM_SM4 = "SM4";
	
	private static final int BUFFER_SIZE = 2048;
	
	private static final Logger logger = LoggerFactory.getLogger(FileService.class);
	
	private final File plainfile;
	
	private final File cipherfile;
	
	private final Method encrypt;
	
	private final Method decrypt;
	
	private FileService(File plainfile, File cipherfile, Method encrypt, Method decrypt) {
		this.plainfile = plainfile;
		this.cipherfile = cipherfile;
		this.encrypt = encrypt;
		this.decrypt = decrypt;
	}

	/**
	 * 获取文件操作服务
	 * 
	 * @param algorithm
	 *            算法（只支持{@link #ALGORITHM_DES} || {@link #ALGORITHM_AES} ||
	 *            {@link #ALGORITHM_SM4}）
	 */
	public static FileService getInstance(File plainfile, File cipherfile, String algorithm) {
		Checker.checkNotNull(plainfile, "plainfile can not be null.");
		Checker.checkNotNull(cipherfile, "cipherfile can not be null.");
		Checker.checkArgument(algorithm != null && checkAlgorithm(algorithm), "illegal algorithm:%s", algorithm);
	
		try {
			// The class name is the package plus the algorithm plus "Service", so "SM4" resolves
			// to SM4Service; both methods must be public with a (SecretKeyType, String, byte[])
			// signature, and any lookup failure is rethrown as IllegalStateException.
			Class<?> clazz = Class.forName("cn.lanriza.hsm.service." + algorithm + "Service");
			Method encrypt = clazz.getMethod("encryptWithECB", SecretKeyType.class, String.class, byte[].class);
			Method decrypt = clazz.getMethod("decryptWithECB", SecretKeyType.class, String.class, byte[].class);
			
			return new FileService(plainfile, cipherfile, encrypt, decrypt);
			
		} catch (Exception e) {
			logger.error("get FileService instance failed.", e);
			throw new IllegalStateException("get FileService instance failed.", e);
		}
	}
	
	/**
	 * ECB加解密
	 * 
	 * @param isEncrypt
	 *            true=加密;false=解密
	 * @param type
	 *            密钥类型
	 * @param key
	 *            密钥
	 */
	public boolean cryptoWithECB(boolean isEncrypt, SecretKeyType type, String key) {
		FileInputStream in = null;
		FileOutputStream out = null;
		
		try {
			in = new FileInputStream(isEncrypt ? plainfile : cipherfile);
			out = new FileOutputStream(isEncrypt ? cipherfile : plainfile);

			byte[] inBuffer = new byte[BUFFER_SIZE];
			// Padding block size is 8 bytes only when the bound class is DESService, 16 for the
			// others; every full 2048-byte chunk is a multiple of both, so it needs no padding.
			int blockSize = encrypt.getDeclaringClass() == DESService.class ? 8 : 16; // 分组长度，与密钥长度无关

			do {
				// A chunk counts as the last when at most BUFFER_SIZE bytes remain, and it gets an
				// exactly sized array so padding sees only real data; e.g. a 5000-byte file gives
				// two 2048-byte chunks and then 904 bytes, padded to 912 with 16-byte blocks.
				boolean lastTimes = in.available() <= BUFFER_SIZE;
				byte[] buffer = lastTimes ? new byte[in.available()] : inBuffer;

				in.read(buffer);

				Method done = isEncrypt ? encrypt : decrypt;
				
				// The service methods are static, so they are invoked with a null target.
				byte[] outBuffer = (byte[]) done.invoke(null, type, key, 
						lastTimes && isEncrypt ? DataPadding.encodeWithPKCS5(buffer, blockSize) : buffer);
				
				out.write(!isEncrypt && lastTimes ? DataPadding.decodeWithPKCS5(outBuffer) : outBuffer);
				
			} while (in.available() > 0);
			
		} catch (Exception e) {
			logger.error("encrypt file failed.", e);
			throw new IllegalStateException("encrypt file failed.", e);
		}finally {
			
			try {
				if(in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				if(out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}


		}
		
		return true;
	}
	
	/**
	 * The name must match one of the three constants exactly, case included.
	 */
	private static boolean checkAlgorithm(String algorithm) {
		if(ALGORITHM_AES.equals(algorithm))
			return true;
		
		if(ALGORITHM_DES.equals(algorithm))
			return true;
		
		if(ALGORITHM_SM4.equals(algorithm))
			return true;
		
		return false;
	}


}
