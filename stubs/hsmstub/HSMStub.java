/*
 * HSM stand-in: NOT the hardware security module. These machines lack the device, so this small
 * TCP server plays it for the tests and the README's example. It computes every answer from the
 * request for real (JDK and BouncyCastle crypto); nothing is canned.
 *
 * Framing as in server.SocketIO: a 2-byte big-endian length, then the message. A request is the
 * message header (system property MESSAGE_HEADER, default "12345678"), the 2-character command
 * code and the body. A reply is the header, the code with its last character stepped on ("1E"
 * answers "1F"), the 2-digit error code and, for "00" only, the body. An unknown command answers
 * 60, a request it cannot read 15, a decryption that fails 97, an empty key index 12.
 *
 * The LMK is the identity: a symmetric key under the LMK is its scheme letter and the clear key
 * in hex (Z/X/Y single/double/triple DES, L/N/R AES-128/192/256, S SM4); a private key under the
 * LMK is its plain encoding (RSA and EC: PKCS#8, SM2: the 32-byte d); public keys are X.509,
 * SM2 ones the 64-byte x||y. RSA pairs and ECC (EC and SM2) pairs made or imported at an index are
 * kept for the run, but for index 99 / 9999. Each certificate identifier named on the command line
 * (after the port) gets an RSA-2048 pair; the S/N/D before an identifier does not matter, an
 * unknown one answers 61. Hash ids: 0 SHA-1, 1 MD5, 2 SHA-224, 3 SHA-256, 4 SHA-384, 5 SHA-512.
 * EC curves: 1 secp256r1, 2 secp384r1, 3 secp521r1, 4 sm2p256v1. "lv" is a 4-digit decimal length
 * and that many bytes; "index" is 2 digits, or "K" and 4 digits; "key" a key under the LMK.
 *
 * 1E  '1' authorize / '0' cancel + code, or + ';' + 2-digit count + codes -> empty;
 *     '2' + code -> '1' authorized / '0' not
 * E0  2 digits (00/01 DES encrypt/decrypt, 02/03 AES, 04/05 SM4) + mode ('1' ECB, '2' CBC) +
 *     key type digit + key + 8 flags + [CBC: IV hex] + 3 hex digits length + data (no padding)
 *     -> '0' + 3 hex digits length + result + [CBC: next IV hex, the last ciphertext block]
 * M8  "13" + lv data -> SM3(data); "33" + 64-byte public key + lv user id + lv data ->
 *     SM3(Z || data), Z as GM/T 0003 defines it
 * TO, GM  hash id digit + lv data -> digest
 * GT  hash id digit + lv key + lv data -> HMAC
 * 34  4-digit bits + index + lv public exponent -> lv private key + public key
 * L1  curve digit + 4-digit index -> lv private key + public key
 * L5  4-digit index -> lv private key + public key
 * L6  4-digit index + lv peer public key -> lv ECDH secret + own public key
 * K1  "0256" + type digit + index -> lv private key + public key
 * K3  (2-digit index, or "99" + lv private key) + tail -> 64-byte r||s
 * K4  (2-digit index, or "99" + lv public key) + 64-byte r||s + tail -> empty, 01 if it fails;
 *     tail: "01" + lv 32-byte digest e, or "02" + lv user id + lv data (e = SM3(Z || data))
 * 33  index + lv RSA/PKCS#1 ciphertext -> lv plaintext
 * 35  index + lv private key -> empty
 * 36  index -> lv private key
 * 37  index + lv data -> lv SHA256withRSA signature
 * GI  index + scheme letter + lv RSA/PKCS#1 ciphertext of the clear key
 *     -> 16 zeros (no IV) + key + check value
 * A0  3-char key type + scheme letter -> random key + check value
 * FK  ZMK + key under the ZMK (scheme letter + hex, ECB) -> key + check value
 * FM  ZMK + key -> key under the ZMK + check value; check value: the key's encryption of zeros,
 *     16 hex characters
 * L9  '0' encrypt / '1' decrypt + key (L/N/R) + 24 hex IV + lv data
 *     -> 4-digit length in bytes + result hex (AES/GCM/NoPadding, 128-bit tag)
 * certificate: S/N/D + 2-digit length + identifier
 * L7  certificate + lv data -> lv SHA256withRSA signature
 * L8  certificate + lv signature + lv data -> empty, 69 if it fails
 * LC  certificate + lv data + format digit -> lv RSA/PKCS#1 ciphertext
 * LD  certificate + lv ciphertext + format digit -> lv plaintext
 * GO  3-char key type + scheme letter + certificate + format digit
 *     -> key + lv the key (its text) encrypted with the certificate
 * GP  certificate + lv that ciphertext + 3-char key type + format digit -> key
 *
 * Start: HSMStub port [certificate identifier ...]
 */
package hsmstub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public final class HSMStub implements Runnable {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] HASHES = {"SHA-1", "MD5", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
    private static final String[] CURVES = {"secp256r1", "secp384r1", "secp521r1", "sm2p256v1"};
    private static final String SCHEMES = "ZXYLNRS";
    private static final int[] KEY_HEX_LENGTHS = {16, 32, 48, 32, 48, 64, 32};
    private static final ECParameterSpec SM2 = ECNamedCurveTable.getParameterSpec("sm2p256v1");

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    private final byte[] header = System.getProperty("MESSAGE_HEADER", "12345678").getBytes();
    private final ServerSocket server;
    private final Map<String, KeyPair> certs = new ConcurrentHashMap<>();
    private final Map<Integer, KeyPair> rsaKeys = new ConcurrentHashMap<>();
    private final Map<Integer, KeyPair> eccKeys = new ConcurrentHashMap<>();
    private final Set<String> authorized = ConcurrentHashMap.newKeySet();

    /** Listens on the loopback address; port 0 takes a free one. */
    public HSMStub(int port, String... certIds) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        for (String id : certIds) {
            certs.put(id, generator.generateKeyPair());
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        HSMStub stub = new HSMStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("HSM stand-in listening on 127.0.0.1:" + stub.getPort() + ", certificates " + stub.certs.keySet());
        stub.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections until the server socket closes, each served on its own thread. */
    @Override
    public void run() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> serve(socket), "hsm-stub-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] request = new byte[in.readUnsignedShort()];
                in.readFully(request);
                byte[] reply = answer(request);
                out.write(reply.length >>> 8);
                out.write(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // the client closed or reset the connection
        }
    }

    private byte[] answer(byte[] request) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String code = "  ";
        String error;
        try {
            if (!Arrays.equals(header, Arrays.copyOf(request, header.length))) {
                throw new Fail("15");
            }
            code = new String(request, header.length, 2, StandardCharsets.US_ASCII);
            execute(code, new In(request, header.length + 2), body);
            error = "00";
        } catch (Fail f) {
            error = f.code;
        } catch (BadPaddingException e) {
            error = "97";
        } catch (Exception e) {
            error = "15";
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(header);
        write(reply, code.substring(0, 1) + (char) (code.charAt(1) + 1) + error);
        if (error.equals("00")) {
            body.writeTo(reply);
        }
        return reply.toByteArray();
    }

    private void execute(String code, In in, ByteArrayOutputStream out) throws Exception {
        switch (code) {
            case "1E": {
                String op = in.text(1);
                if (op.equals("2")) {
                    write(out, authorized.contains(in.text(2)) ? "1" : "0");
                    break;
                }
                int count = in.skip(";") ? in.number(2) : 1;
                for (int i = 0; i < count; i++) {
                    String command = in.text(2);
                    if (op.equals("1")) {
                        authorized.add(command);
                    } else if (op.equals("0")) {
                        authorized.remove(command);
                    } else {
                        throw new Fail("15");
                    }
                }
                break;
            }
            case "E0": {
                int op = in.number(2);
                String mode = in.text(1).equals("2") ? "CBC" : "ECB";
                in.text(1);
                String key = in.key();
                if (op > 5 || !algorithm(key).startsWith(new String[] {"DES", "AES", "SM4"}[op / 2])) {
                    throw new Fail("26");
                }
                in.text(8);
                int block = op < 2 ? 8 : 16; // DES blocks are 8 bytes, AES and SM4 ones 16
                byte[] iv = mode.equals("CBC") ? Hex.decode(in.text(block * 2)) : null;
                byte[] data = in.bytes(Integer.parseInt(in.text(3), 16));
                boolean encrypt = op % 2 == 0;
                byte[] result = cipher(key, mode, encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, iv).doFinal(data);
                write(out, String.format("0%03X", result.length));
                out.write(result);
                if (iv != null) {
                    byte[] last = encrypt ? result : data;
                    write(out, hex(Arrays.copyOfRange(last, last.length - block, last.length)));
                }
                break;
            }
            case "M8": {
                String form = in.text(2);
                if (form.equals("33")) {
                    out.write(sm3(z(point(in.bytes(64)), in.lv()), in.lv()));
                } else if (form.equals("13")) {
                    out.write(sm3(in.lv()));
                } else {
                    throw new Fail("15");
                }
                break;
            }
            case "TO":
            case "GM":
                out.write(MessageDigest.getInstance(hash(in.number(1))).digest(in.lv()));
                break;
            case "GT": {
                Mac mac = Mac.getInstance("Hmac" + hash(in.number(1)).replace("-", ""));
                mac.init(new SecretKeySpec(in.lv(), mac.getAlgorithm()));
                out.write(mac.doFinal(in.lv()));
                break;
            }
            case "34": {
                int bits = in.number(4);
                int index = in.index();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(new RSAKeyGenParameterSpec(bits, new BigInteger(1, in.lv())));
                keyPair(out, keep(rsaKeys, index, generator.generateKeyPair()));
                break;
            }
            case "L1": {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
                generator.initialize(new ECGenParameterSpec(CURVES[in.number(1) - 1]));
                keyPair(out, keep(eccKeys, in.number(4), generator.generateKeyPair()));
                break;
            }
            case "L5":
                keyPair(out, stored(eccKeys, in.number(4)));
                break;
            case "L6": {
                KeyPair pair = stored(eccKeys, in.number(4));
                KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "BC");
                agreement.init(pair.getPrivate());
                agreement.doPhase(KeyFactory.getInstance("EC", "BC").generatePublic(new X509EncodedKeySpec(in.lv())), true);
                lv(out, agreement.generateSecret());
                out.write(pair.getPublic().getEncoded());
                break;
            }
            case "K1": {
                in.number(4);
                in.number(1);
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
                generator.initialize(new ECGenParameterSpec("sm2p256v1"));
                KeyPair pair = keep(eccKeys, in.index(), generator.generateKeyPair());
                lv(out, BigIntegers.asUnsignedByteArray(32, ((ECPrivateKey) pair.getPrivate()).getD()));
                out.write(Arrays.copyOfRange(((ECPublicKey) pair.getPublic()).getQ().getEncoded(false), 1, 65));
                break;
            }
            case "K3": {
                BigInteger d = in.skip("99") ? new BigInteger(1, in.lv())
                        : ((ECPrivateKey) stored(eccKeys, in.number(2)).getPrivate()).getD();
                out.write(sm2Sign(d, digest(in, SM2.getG().multiply(d).normalize())));
                break;
            }
            case "K4": {
                ECPoint p = in.skip("99") ? point(in.lv())
                        : ((ECPublicKey) stored(eccKeys, in.number(2)).getPublic()).getQ().normalize();
                byte[] signature = in.bytes(64);
                if (!sm2Verify(p, signature, digest(in, p))) {
                    throw new Fail("01");
                }
                break;
            }
            case "33":
                lv(out, rsa(Cipher.DECRYPT_MODE, stored(rsaKeys, in.index()).getPrivate(), in.lv()));
                break;
            case "35": {
                int index = in.index();
                KeyFactory factory = KeyFactory.getInstance("RSA");
                RSAPrivateCrtKey key = (RSAPrivateCrtKey) factory.generatePrivate(new PKCS8EncodedKeySpec(in.lv()));
                PublicKey pub = factory.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent()));
                keep(rsaKeys, index, new KeyPair(pub, key));
                break;
            }
            case "36":
                lv(out, stored(rsaKeys, in.index()).getPrivate().getEncoded());
                break;
            case "37":
                lv(out, sign(stored(rsaKeys, in.index()).getPrivate(), in.lv()));
                break;
            case "GI": {
                PrivateKey rsa = stored(rsaKeys, in.index()).getPrivate();
                String scheme = in.text(1);
                String key = scheme + hex(rsa(Cipher.DECRYPT_MODE, rsa, in.lv()));
                write(out, "0000000000000000" + key + checkValue(key));
                break;
            }
            case "A0": {
                in.text(3);
                String key = randomKey(in.text(1));
                write(out, key + checkValue(key));
                break;
            }
            case "FK": {
                String zmk = in.key();
                String under = in.key();
                String key = under.charAt(0) + hex(cipher(zmk, "ECB", Cipher.DECRYPT_MODE, null).doFinal(clear(under)));
                write(out, key + checkValue(key));
                break;
            }
            case "FM": {
                String zmk = in.key();
                String key = in.key();
                byte[] under = cipher(zmk, "ECB", Cipher.ENCRYPT_MODE, null).doFinal(clear(key));
                write(out, key.charAt(0) + hex(under) + checkValue(key));
                break;
            }
            case "L9": {
                int mode = in.text(1).equals("0") ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
                String key = in.key();
                byte[] result = cipher(key, "GCM", mode, Hex.decode(in.text(24))).doFinal(in.lv());
                write(out, String.format("%04d", result.length) + hex(result));
                break;
            }
            case "L7":
                lv(out, sign(certificate(in).getPrivate(), in.lv()));
                break;
            case "L8": {
                PublicKey pub = certificate(in).getPublic();
                byte[] signature = in.lv();
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(pub);
                verifier.update(in.lv());
                if (!verifies(verifier, signature)) {
                    throw new Fail("69");
                }
                break;
            }
            case "LC":
                lv(out, rsa(Cipher.ENCRYPT_MODE, certificate(in).getPublic(), in.lv()));
                in.number(1);
                break;
            case "LD":
                lv(out, rsa(Cipher.DECRYPT_MODE, certificate(in).getPrivate(), in.lv()));
                in.number(1);
                break;
            case "GO": {
                in.text(3);
                String key = randomKey(in.text(1));
                PublicKey pub = certificate(in).getPublic();
                in.number(1);
                write(out, key);
                lv(out, rsa(Cipher.ENCRYPT_MODE, pub, key.getBytes(StandardCharsets.US_ASCII)));
                break;
            }
            case "GP":
                out.write(rsa(Cipher.DECRYPT_MODE, certificate(in).getPrivate(), in.lv()));
                in.text(3);
                in.number(1);
                break;
            default:
                throw new Fail("60");
        }
    }

    private KeyPair certificate(In in) {
        in.text(1);
        KeyPair pair = certs.get(in.text(in.number(2)));
        if (pair == null) {
            throw new Fail("61");
        }
        return pair;
    }

    private static KeyPair keep(Map<Integer, KeyPair> keys, int index, KeyPair pair) {
        if (index != 99 && index != 9999) {
            keys.put(index, pair);
        }
        return pair;
    }

    private static KeyPair stored(Map<Integer, KeyPair> keys, int index) {
        KeyPair pair = keys.get(index);
        if (pair == null) {
            throw new Fail("12");
        }
        return pair;
    }

    private static void keyPair(ByteArrayOutputStream out, KeyPair pair) throws IOException {
        lv(out, pair.getPrivate().getEncoded());
        out.write(pair.getPublic().getEncoded());
    }

    private static String hash(int id) {
        if (id >= HASHES.length) {
            throw new Fail("05");
        }
        return HASHES[id];
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(data);
        return signer.sign();
    }

    /** A signature of the wrong length is a failed verification, not an unreadable request. */
    private static boolean verifies(Signature verifier, byte[] signature) {
        try {
            return verifier.verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static int keyHexLength(String scheme) {
        int i = SCHEMES.indexOf(scheme);
        if (scheme.length() != 1 || i < 0) {
            throw new Fail("26");
        }
        return KEY_HEX_LENGTHS[i];
    }

    private static String algorithm(String key) {
        int i = SCHEMES.indexOf(key.charAt(0));
        if (i < 0) {
            throw new Fail("26");
        }
        return i == 0 ? "DES" : i < 3 ? "DESede" : i < 6 ? "AES" : "SM4";
    }

    private static byte[] clear(String key) {
        return Hex.decode(key.substring(1));
    }

    private static String randomKey(String scheme) {
        byte[] key = new byte[keyHexLength(scheme) / 2];
        RANDOM.nextBytes(key);
        return scheme + hex(key);
    }

    /** The first 16 hex characters of the key's encryption of a block of zeros. */
    private static String checkValue(String key) throws Exception {
        Cipher cipher = cipher(key, "ECB", Cipher.ENCRYPT_MODE, null);
        return hex(cipher.doFinal(new byte[cipher.getBlockSize()])).substring(0, 16);
    }

    private static Cipher cipher(String key, String mode, int opmode, byte[] iv) throws Exception {
        String algorithm = algorithm(key);
        Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/NoPadding", "BC");
        SecretKeySpec spec = new SecretKeySpec(clear(key), algorithm);
        if (iv == null) {
            cipher.init(opmode, spec);
        } else {
            cipher.init(opmode, spec, mode.equals("GCM") ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
        }
        return cipher;
    }

    private static byte[] sm3(byte[]... parts) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SM3", "BC");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) on sm2p256v1. */
    private static byte[] z(ECPoint p, byte[] id) throws Exception {
        int bits = id.length * 8;
        ECPoint g = SM2.getG().normalize();
        return sm3(new byte[] {(byte) (bits >> 8), (byte) bits}, id, SM2.getCurve().getA().getEncoded(),
                SM2.getCurve().getB().getEncoded(), g.getAffineXCoord().getEncoded(), g.getAffineYCoord().getEncoded(),
                p.getAffineXCoord().getEncoded(), p.getAffineYCoord().getEncoded());
    }

    /** The tail of K3 and K4: "01" + the digest e itself, or "02" + user id + data, e = SM3(Z || data). */
    private static byte[] digest(In in, ECPoint p) throws Exception {
        String form = in.text(2);
        if (form.equals("02")) {
            return sm3(z(p, in.lv()), in.lv());
        }
        if (!form.equals("01")) {
            throw new Fail("15");
        }
        return in.lv();
    }

    private static ECPoint point(byte[] xy) {
        return SM2.getCurve().decodePoint(org.bouncycastle.util.Arrays.prepend(xy, (byte) 0x04));
    }

    private static byte[] sm2Sign(BigInteger d, byte[] e) {
        BigInteger n = SM2.getN();
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger x1 = SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = new BigInteger(1, e).add(x1).mod(n);
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (r.signum() != 0 && !r.add(k).equals(n) && s.signum() != 0) {
                return org.bouncycastle.util.Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r),
                        BigIntegers.asUnsignedByteArray(32, s));
            }
        }
    }

    private static boolean sm2Verify(ECPoint p, byte[] signature, byte[] e) {
        BigInteger n = SM2.getN();
        BigInteger r = new BigInteger(1, Arrays.copyOf(signature, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(signature, 32, 64));
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return false;
        }
        ECPoint x1 = SM2.getG().multiply(s).add(p.multiply(t)).normalize();
        return !x1.isInfinity() && new BigInteger(1, e).add(x1.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    private static String hex(byte[] data) {
        return Hex.toHexString(data).toUpperCase();
    }

    private static void write(ByteArrayOutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static void lv(ByteArrayOutputStream out, byte[] data) throws IOException {
        write(out, String.format("%04d", data.length));
        out.write(data);
    }

    /** An HSM error code to answer with. */
    private static final class Fail extends RuntimeException {
        private final String code;

        Fail(String code) {
            super(code, null, false, false);
            this.code = code;
        }
    }

    /** Reads a request body from the front. */
    private static final class In {
        private final byte[] data;
        private int position;

        In(byte[] data, int position) {
            this.data = data;
            this.position = position;
        }

        byte[] bytes(int length) {
            if (length < 0 || position + length > data.length) {
                throw new Fail("15");
            }
            position += length;
            return Arrays.copyOfRange(data, position - length, position);
        }

        String text(int length) {
            return new String(bytes(length), StandardCharsets.US_ASCII);
        }

        int number(int digits) {
            return Integer.parseInt(text(digits));
        }

        byte[] lv() {
            return bytes(number(4));
        }

        /** Skips the text if it comes next. */
        boolean skip(String text) {
            byte[] next = text.getBytes(StandardCharsets.US_ASCII);
            boolean found = position + next.length <= data.length
                    && Arrays.equals(next, Arrays.copyOfRange(data, position, position + next.length));
            position += found ? next.length : 0;
            return found;
        }

        int index() {
            return skip("K") ? number(4) : number(2);
        }

        /** A key under the LMK: its scheme letter and the clear key in hex. */
        String key() {
            String scheme = text(1);
            return scheme + text(keyHexLength(scheme));
        }
    }
}
