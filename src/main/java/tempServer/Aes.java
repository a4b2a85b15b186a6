package tempServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 *
 * Uses openssl command line for AES encryption and decryption.
 */
public class Aes {

    private static final String UTF_8 = "UTF-8";
    /**
     * In seconds: 60 * 60 = 3600, so each openssl run may take up to one hour.
     */
    private static final long TIMEOUT = 60 * 60L;

    /**
     * Encrypts file and saves it to other one. Waits for the openssl process
     * to finish.
     *
     * @param input fully specified path to file for encryption
     * @param output fully specified path to new file for saving encrypted
     * content
     * @param key key for encryption
     * @throws FileNotFoundException
     * @throws IOException
     * @throws InterruptedException
     */
    public static void encrypt(File input, File output, String key) throws IOException, InterruptedException {
        
        // delete old versions first
        output.delete();

        // the key goes to openssl's stdin, not to the process list
        String[] cmd = {"openssl", "aes-256-cbc", "-a", "-e", "-in", input.getAbsolutePath(),
                "-pass", "stdin", "-out", output.getAbsolutePath()};
        
        // check if openssl succeeded and output file exists
        if (!run(cmd, key) || !output.exists()) {
            // some error
            throw new FileNotFoundException("Cannot read encrypted file!");
        }
    }

    /**
     * Decrypts file and saves it to other one. Waits for the openssl process
     * to finish.
     *
     * @param input fully specified path to file for decryption
     * @param output fully specified path to new file for saving decrypted
     * content
     * @param key key for decryption
     * @throws FileNotFoundException
     * @throws IOException
     * @throws InterruptedException
     */
    public static void decrypt(File input, File output, String key) throws IOException, InterruptedException {
        
        // delete old versions first
        output.delete();

        // the key goes to openssl's stdin, not to the process list
        String[] cmd = {"openssl", "aes-256-cbc", "-a", "-d", "-in", input.getAbsolutePath(),
                "-pass", "stdin", "-out", output.getAbsolutePath()};
        
        // check if openssl succeeded and output file exists
        if (!run(cmd, key) || !output.exists()) {
            // some error
            throw new FileNotFoundException("Cannot read decrypted file!");
        }
    }

    /**
     * Runs openssl with the key on its stdin, and kills it after the timeout.
     *
     * @return true if openssl finished in time with exit code 0
     */
    private static boolean run(String[] cmd, String key) throws IOException, InterruptedException {
        Process openssl = Runtime.getRuntime().exec(cmd);
        // The key is written and stdin closed before waiting. The closed stream ends openssl's
        // input, so it does not wait for more.
        try (OutputStream stdin = openssl.getOutputStream()) {
            stdin.write(key.getBytes(UTF_8));
        }
        // Waits at most TIMEOUT. A process still running after that is killed, and the call counts
        // as a failure.
        boolean finished = openssl.waitFor(TIMEOUT,TimeUnit.SECONDS);
        if (!finished) {
            openssl.destroyForcibly();
        }
        // exitValue is read only after the process finished, because it throws on a running
        // process.
        return finished && openssl.exitValue() == 0;
    }

    public static String generateKey(String seed) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // seed.length() counts chars. It equals the byte count only for single-byte text such as a
        // UUID string.
        digest.update(seed.getBytes(), 0, seed.length());
        // %032x zero-pads, so the key is always 32 lowercase hex characters even when the digest
        // starts with zero bytes.
        return String.format("%032x", new BigInteger(1, digest.digest()));
    }

    public static String generateKey() throws NoSuchAlgorithmException, UnsupportedEncodingException, NoSuchProviderException {
        // A random UUID seed gives a fresh key on each call.
        String seed = UUID.randomUUID().toString();
        return generateKey(seed);
    }
    
}
