/*
 * Builds encrypted asset files for the app and supplies the routines that read them back. main
 * takes a base directory, empties and recreates its assets folder, then DES-encrypts image files
 * from three source folders into it, each under an encrypted, URL-safe Base64 file name.
 * encryptName and decryptName are inverses that use the same built-in key as the file routines,
 * and decodeFile is the reader the app uses to turn one encrypted asset stream back into plain
 * bytes. The static basedir set by main is shared state: encryptOrDecrypt writes its output under
 * it, so main must run first.
 */
package com.evvovo.beachseacoastlivewallpaper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Ncdr {
    /**
     * Root directory from the first program argument; encryptOrDecrypt builds every output path
     * from it.
     */
    private static String basedir;

    /**
     * Paths are joined with backslashes, so directory names resolve only under Windows-style
     * separators. Clearing the assets folder first means each run starts from an empty output
     * folder.
     */
    public static void main(String[] args) throws Throwable {
        basedir = args[0];

        deleteDirectory(new File(basedir + "\\assets"));
        new File(basedir + "\\assets").mkdir();

        try {
            // Reads the assets folder next to basedir's parent. If that folder is missing,
            // listFiles returns null and the loop throws NullPointerException, which is swallowed
            // so the run goes on. This first block catches every Exception, not just that one.
            for (File file : new File(new File(basedir).getParent() + "\\assets").listFiles()) {
                Ncdr.encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), file);
            }
        } catch (Exception ignored) {
        }

        try {
            for (File file : new File(new File(basedir).getParent() + "\\drawable").listFiles()) {
                Ncdr.encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), file);
            }
        } catch (NullPointerException ignored) {
        }

        // Files whose names contain "launcher" are left in place. Every other drawable is deleted
        // once its encrypted copy is written, so a second run finds none of them here.
        try {
            for (File file : new File(basedir + "\\res\\drawable").listFiles()) {
                if (!file.getName().contains("launcher")) {
                    Ncdr.encrypt(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")), file);
                    file.delete();
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    public static void encrypt(String key, File file) throws Throwable {
        encryptOrDecrypt(key, Cipher.ENCRYPT_MODE, file);
    }

    public static void decrypt(String key, File file) throws Throwable {
        encryptOrDecrypt(key, Cipher.DECRYPT_MODE, file);
    }

    /**
     * DESKeySpec uses only the first 8 bytes of the key and throws InvalidKeyException when fewer
     * are given. No IV is passed to init, so the cipher runs in the provider's default DES mode.
     */
    private static void encryptOrDecrypt(String key, int mode, File file) throws Throwable {
        DESKeySpec desKeySpec = new DESKeySpec(key.getBytes());
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

        Cipher cipher = Cipher.getInstance("DES");
        // Encryption streams the source through a CipherInputStream, while decryption reads the
        // raw bytes first and writes them through a CipherOutputStream. In both cases the output
        // lands in basedir's assets folder.
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            FileInputStream fis = new FileInputStream(file);
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            byte[] fileBytes = getBytes(cis);
            cis.close();
            fis.close();
            // The output file is named by encryptName, so the plain file name does not appear in
            // the assets folder.
            File output = new File(basedir + "\\assets\\" + encryptName(file.getName()));
            FileOutputStream fos = new FileOutputStream(output);
            fos.write(fileBytes);
            fos.flush();
            fos.close();
        } else if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            FileInputStream fis = new FileInputStream(file);
            byte[] fileBytes = getBytes(fis);
            fis.close();
            File output = new File(basedir + "\\assets\\" + file.getName());
            FileOutputStream fos = new FileOutputStream(output);
            CipherOutputStream cos = new CipherOutputStream(fos, cipher);
            cos.write(fileBytes);
            cos.flush();
            // Closing the CipherOutputStream is what makes the cipher emit its final padded block.
            cos.close();
        }
    }

    /**
     * Encrypts the UTF-8 bytes of a name with the built-in key and returns URL-safe Base64, whose
     * alphabet uses '-' and '_' instead of '/' so the result can be used as a file name. Setup
     * errors are only printed, and execution continues.
     */
    public static String encryptName(String name) {
        byte[] encryptedName = null;
        Cipher cipher = null;
        try {
            DESKeySpec desKeySpec = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        byte[] plainTextBytes = null;
        try {
            plainTextBytes = name.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            encryptedName = cipher.doFinal(plainTextBytes);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return Base64.getUrlEncoder().encodeToString(encryptedName);
    }

    /**
     * Reverses encryptName. It returns "" when the input is not valid URL-safe Base64 or the
     * decrypted block size or padding does not check out, so callers can test for the empty string
     * instead of catching exceptions.
     */
    public static String decryptName(String encryptedName) {
        Cipher cipher = null;
        try {
            DESKeySpec desKeySpec = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        byte[] encryptedBytes;
        try {
            encryptedBytes = Base64.getUrlDecoder().decode(encryptedName);
        } catch (IllegalArgumentException e) {
            return "";
        }
        byte[] decrypted = null;
        try {
            decrypted = cipher.doFinal(encryptedBytes);
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return "";
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return "";
        }
        try {
            return new String(decrypted, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Deletes children depth-first because File.delete removes only empty directories. The return
     * value reports only whether the top path itself was removed, and it is false when the path
     * did not exist.
     */
    private static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return path.delete();
    }

    /**
     * Decrypts a whole encrypted asset in memory: the input bytes pass through a
     * CipherOutputStream into a byte buffer, and close emits the final block. On any exception the
     * stack trace is printed and the decrypted field is returned instead, which is null if the
     * failure came before that buffer was allocated.
     */
    public static byte[] decodeFile(InputStream assets) {
        byte[] decrypted = null;
        try {
            DESKeySpec desKeySpec;
            desKeySpec = new DESKeySpec(new String(Base64.getDecoder().decode("eXRxZTdvYnllNw==")).getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] encrypted = getBytes(assets);
            ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
            CipherOutputStream cos = new CipherOutputStream(tmpOut, cipher);
            cos.write(encrypted);
            cos.flush();
            cos.close();
            decrypted = new byte[1024];
            int b = 0;
            while ((b = assets.read(decrypted, 0, 1024)) != -1) {
                tmpOut.write(decrypted, 0, b);
            }
            assets.close();
            return tmpOut.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    /**
     * For a ByteArrayInputStream, available() equals the bytes left, so a single read fills an
     * exactly sized array. Any other stream is drained in 1024-byte chunks until read returns -1.
     */
    public static byte[] getBytes(InputStream is) throws IOException {
        if (is instanceof ByteArrayInputStream) {
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer, 0, size);
            return buffer;
        }
        else {
            ByteArrayOutputStream boos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int s = 0;
            while ((s = is.read(buffer, 0, buffer.length)) != -1) {
                boos.write(buffer, 0, s);
            }
            return boos.toByteArray();
        }
    }
}
