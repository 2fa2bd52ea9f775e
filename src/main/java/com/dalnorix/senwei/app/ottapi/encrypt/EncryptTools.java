package com.dalnorix.senwei.app.ottapi.encrypt;

import android.util.Base64;

import com.dalnorix.xulapp.utils.XulLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Crypto helpers of the API codec (OttUrlCodec) and the login password hash.
 * <p>
 * AES is AES-128 without padding: data is zero-padded to whole 16-byte blocks (the reader strips
 * trailing zeros). The key is the UTF-8 bytes of the pass, cut or zero-padded to 16 bytes; with
 * an init string the mode is CBC and the init gives the IV the same way, without one it is ECB.
 */
public class EncryptTools {
    private static final String TAG = EncryptTools.class.getSimpleName();
    private static final int AES_BLOCK_SIZE = 16;
    private static final String RANDOM_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Lower-case hex MD5 of the UTF-8 text, e.g. "123456" gives "e10adc3949ba59abbe56e057f20f883e";
     * null is hashed as "".
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            XulLog.e(TAG, e);
            return "";
        }
    }

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * RSA private key from Base64 PKCS#8 data; null when it cannot be decoded.
     */
    public static PrivateKey getPrivateKey(String base64) {
        try {
            byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (Exception e) {
            XulLog.e(TAG, "getPrivateKey failed", e);
            return null;
        }
    }

    /**
     * RSA public key from Base64 X.509 data; null when it cannot be decoded.
     */
    public static PublicKey getPublicKey(String base64) {
        try {
            byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            XulLog.e(TAG, "getPublicKey failed", e);
            return null;
        }
    }

    public static byte[] sha1WithRsa(byte[] data, PrivateKey privateKey) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(data);
        return signature.sign();
    }

    public static boolean verifySha1WithRsa(byte[] data, int offset, int length, byte[] sign, PublicKey publicKey) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(publicKey);
        signature.update(data, offset, length);
        return signature.verify(sign);
    }

    /**
     * RSA (PKCS#1 padding) with the private key, so the server opens it with the public one.
     */
    public static byte[] encryptByRsa(String text, PrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public static String decryptByRsa(byte[] data, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return new String(cipher.doFinal(data), "UTF-8");
    }

    public static void encryptByAes(byte[] data, String pass, String init, OutputStream out) throws Exception {
        int paddedLength = (data.length + AES_BLOCK_SIZE - 1) / AES_BLOCK_SIZE * AES_BLOCK_SIZE;
        byte[] result = createAes(Cipher.ENCRYPT_MODE, pass, init).doFinal(Arrays.copyOf(data, paddedLength));
        out.write(result, 0, result.length);
    }

    /**
     * Decrypts the rest of the stream into out; the zero padding is left for the caller.
     */
    public static void decryptByAes(InputStream in, String pass, String init, OutputStream out) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            data.write(buffer, 0, len);
        }
        byte[] result = createAes(Cipher.DECRYPT_MODE, pass, init).doFinal(data.toByteArray());
        out.write(result, 0, result.length);
    }

    private static Cipher createAes(int mode, String pass, String init) throws Exception {
        SecretKeySpec key = new SecretKeySpec(toBlock(pass), "AES");
        Cipher cipher;
        if (init == null || init.isEmpty()) {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, key);
        } else {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(toBlock(init)));
        }
        return cipher;
    }

    private static byte[] toBlock(String text) throws Exception {
        return Arrays.copyOf(text.getBytes("UTF-8"), AES_BLOCK_SIZE);
    }
}
