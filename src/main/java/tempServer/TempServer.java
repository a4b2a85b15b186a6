package tempServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;

/**
 *
 * Client of the temp server. Files are encrypted with {@link Aes} before they
 * are uploaded and decrypted after they are downloaded, in a working folder
 * of this instance that {@link #close()} deletes.
 */
public class TempServer implements AutoCloseable {

    private final String url;
    private final File dir;

    public TempServer(String url) throws IOException {
        this.url = url;
        // Each instance gets its own folder, so close() only removes files this instance created.
        this.dir = Files.createTempDirectory("tempServer").toFile();
    }

    /**
     * Encrypts data with a new key and stores it on the temp server.
     *
     * @param data content to store
     * @return identifier of the stored file and the key it was encrypted with
     */
    public Response upload(byte[] data) throws IOException, InterruptedException, GeneralSecurityException, TempServerException {
        String key = Aes.generateKey();
        // createTempFile gives a unique name, so several uploads can share the working folder
        // without overwriting each other.
        File plain = File.createTempFile("upload", ".bin", dir);
        File encrypted = new File(plain.getAbsolutePath() + ".aes");
        Files.write(plain.toPath(), data);
        Aes.encrypt(plain, encrypted, key);

        HttpURLConnection conn = open(url);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // The body must be written before response() reads the status; reading the status sends
        // the request.
        try (OutputStream out = conn.getOutputStream()) {
            Files.copy(encrypted.toPath(), out);
        }
        try (InputStream in = response(conn)) {
            // Trimmed, so a trailing newline in the server's answer does not become part of the
            // identifier.
            return new Response(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(), key);
        }
    }

    /**
     * Fetches the file stored under id and decrypts it with key.
     *
     * @param name name of the decrypted file in the working folder
     * @return the decrypted file
     */
    public File download(String id, String key, String name) throws IOException, InterruptedException, TempServerException {
        File encrypted = File.createTempFile("download", ".aes", dir);
        try (InputStream in = response(open(url + "/" + id))) {
            // createTempFile has already created an empty file, so without REPLACE_EXISTING the
            // copy would throw FileAlreadyExistsException.
            Files.copy(in, encrypted.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Two downloads with the same name write to the same file.
        File output = new File(dir, name);
        Aes.decrypt(encrypted, output, key);
        return output;
    }

    /**
     * Deletes the working folder; a second call does nothing.
     */
    @Override
    public void close() {
        // listFiles gives null once the folder is gone, which makes a second call do nothing. Only
        // direct children are deleted, so a subfolder keeps dir.delete() from succeeding.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }

    private static HttpURLConnection open(String address) throws IOException {
        return (HttpURLConnection) new URL(address).openConnection();
    }

    private static InputStream response(HttpURLConnection conn) throws IOException, TempServerException {
        int status = conn.getResponseCode();
        // Only 2xx counts as success. The connection is dropped before throwing, because the
        // caller never gets a stream to close.
        if (status < 200 || status > 299) {
            conn.disconnect();
            throw new TempServerException();
        }
        return conn.getInputStream();
    }
}
