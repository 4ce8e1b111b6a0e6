/*
 * Encrypts and decrypts byte arrays and whole files with AES in CBC mode with PKCS5 padding. The
 * public methods only pick the cipher mode. The file path reads the input fully into memory, runs
 * the byte-array path, then writes the result. Every failure surfaces as CryptoException. No state
 * is kept between calls: each call builds its own key, IV and Cipher.
 */
package ir.misalia.tools.aes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.InvalidAlgorithmParameterException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";
    private static final String KEY = "PLACEHOLDER_KEY!";
    private static final String IV = "PLACEHOLDER_IV!!";


    /*
        Encrypt/decrypt a file using the AES/CBC/PKCS5Padding scheme. An empty or null key or IV
        falls back to the built-in default.
     */

    public static void encrypt(String key, String iv, File inputFile, File outputFile)
            throws CryptoException {
        doCrypto(Cipher.ENCRYPT_MODE, key, iv, inputFile, outputFile);
    }

    public static void decrypt(String key, String iv, File inputFile, File outputFile)
            throws CryptoException {
        doCrypto(Cipher.DECRYPT_MODE, key, iv, inputFile, outputFile);
    }

    public static byte[] encrypt(String key, String iv, byte[] inputByte)
            throws CryptoException {
        return doCrypto(Cipher.ENCRYPT_MODE, key, iv, inputByte);
    }

    public static byte[] decrypt(String key, String iv, byte[] inputByte)
            throws CryptoException {
        return doCrypto(Cipher.DECRYPT_MODE, key, iv, inputByte);
    }

    private static void doCrypto(int cipherMode, String key, String iv, File inputFile, File outputFile)
            throws CryptoException {
        try (FileInputStream iStream = new FileInputStream(inputFile)) {
            // The whole input file is held in memory at once, in an array sized from the file's
            // length.
            byte[] inputBytes = new byte[(int) inputFile.length()];
            iStream.read(inputBytes);

            byte[] outputBytes = doCrypto(cipherMode, key, iv, inputBytes);

            // The output file is opened only after the cipher step succeeds, so a failed run
            // leaves an existing output file untouched.
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                outputStream.write(outputBytes);
            }

        } catch (Exception ex) {
            throw new CryptoException("Error encrypting/decrypting file", ex);
        }
    }

    private static byte[] doCrypto(int cipherMode, String key, String iv, byte[] inputByte)
            throws CryptoException {
        try {

            if(key == null || key.equals("")){
                key = KEY;
            }

            if(iv == null || iv.equals("")){
                iv = IV;
            }

            // Key bytes come from the platform default charset. AES accepts 16, 24 or 32 bytes, so
            // a 16-character ASCII key gives AES-128. Other lengths fail in init with
            // InvalidKeyException, which the outer catch wraps as CryptoException.
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);

            // CBC needs a 16-byte IV, one AES block, so the IV string must encode to exactly 16
            // bytes.
            byte[] ivBytes = iv.getBytes();

            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            try {
                cipher.init(cipherMode, secretKey, ivParameterSpec);
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
            // With PKCS5 padding, encryption adds 1 to 16 bytes, so 20 bytes become 32 and 16
            // become 32. Decrypting with a wrong key usually fails the padding check and is
            // wrapped as CryptoException. A wrong IV only garbles the first block.
            return cipher.doFinal(inputByte);

        } catch (Exception ex) {
            throw new CryptoException("Error encrypting/decrypting file", ex);
        }
    }

}
