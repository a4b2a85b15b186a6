/*
 * Runs PdfPreview end to end against RabbitMQ and a TempServerStub process, both prepared once for
 * the whole class. startService starts the stub on a free port, opens a channel, declares a work
 * queue with a random name plus a private reply queue, and then starts the worker on that queue.
 * Each test sends JSON through request, which publishes with a reply-to and a correlation id and
 * then polls for the answer. Remote tests upload and download through TempServer, so they need the
 * stub that startService launched.
 */
package pdfpreview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tempServer.Response;
import tempServer.TempServer;

public class PdfPreviewTest {

    private static final File PDF = new File("src/test/resources/two-pages.pdf");
    private static final int PDF_WIDTH = 200;
    /**
     * A random suffix keeps parallel or leftover runs from sharing a queue with this worker.
     */
    private static final String QUEUE = "pdf-preview-test-" + UUID.randomUUID();

    private static Process stub;
    private static String tempServerUrl;
    private static Connection connection;
    private static Channel channel;
    private static String replyQueue;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startService() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so that the stub can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        stub = new ProcessBuilder(java(), "stubs/TempServerStub.java", String.valueOf(port)).start();
        // Blocks until the stub prints its first line, which it does only after its server has
        // started, so no request arrives before the stub is listening.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine(); // listening
        tempServerUrl = "http://localhost:" + port;

        connection = new ConnectionFactory().newConnection();
        channel = connection.createChannel();
        // Durable and not auto-deleted, so the queue outlives consumers and is removed explicitly
        // in stopService.
        channel.queueDeclare(QUEUE, true, false, false, null);
        // The no-argument declare gives a server-named, exclusive queue that belongs to this
        // connection only.
        replyQueue = channel.queueDeclare().getQueue();

        // The worker runs inside the test JVM with guest credentials, virtual host "/", the random
        // queue and the stub's URL.
        PdfPreview.main(new String[]{"-verbose", "-u", "guest", "-passw", "guest", "-v", "/", "-q", QUEUE, "-t", "1", "-ts", tempServerUrl});
    }

    @AfterClass
    public static void stopService() throws Exception {
        channel.queueDelete(QUEUE);
        connection.close();
        stub.destroy();
    }

    private static String java() {
        return System.getProperty("java.home") + "/bin/java";
    }

    private static JSONObject request(JSONObject json) throws Exception {
        String correlationId = UUID.randomUUID().toString();
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().replyTo(replyQueue).correlationId(correlationId).build();
        channel.basicPublish("", QUEUE, props, json.toString().getBytes(StandardCharsets.UTF_8));
        // Polls at most 300 times with 100 ms sleeps, about 30 seconds, before the test fails;
        // basicGet acknowledges automatically.
        for (int i = 0; i < 300; i++) {
            GetResponse reply = channel.basicGet(replyQueue, true);
            if (reply != null) {
                // Tests send one request at a time, so the first reply must carry this request's
                // correlation id.
                assertEquals(correlationId, reply.getProps().getCorrelationId());
                return new JSONObject(new String(reply.getBody(), StandardCharsets.UTF_8));
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no reply to " + json);
    }

    private static void assertError(String msg, JSONObject reply) {
        assertEquals(AbstractWorker.CODE_ERR, reply.getInt("code"));
        // A missing msg becomes null and fails against the expected text instead of matching an
        // empty string.
        assertEquals(msg, reply.optString("msg", null));
    }

    private static JSONObject remote(String id, String key) {
        return new JSONObject().put("local", false).put("file", new JSONObject().put("id", id).put("key", key));
    }

    private static int width(File png) throws Exception {
        BufferedImage image = ImageIO.read(png);
        assertNotNull(png + " is no image", image);
        return image.getWidth();
    }

    @Test
    public void localRequestWritesPagesToBothFolders() throws Exception {
        File large = tmp.newFolder("large");
        File small = tmp.newFolder("small");
        JSONObject reply = request(new JSONObject().put("local", true).put("path", PDF.getAbsolutePath())
                .put("targetLarge", large.getPath()).put("targetSmall", small.getPath()).put("targetText", tmp.getRoot().getPath()));

        assertEquals(AbstractWorker.CODE_OK, reply.getInt("code"));
        for (String page : new String[]{"1.png", "2.png"}) {
            // Each page must exist in both folders, and the large image must be wider than the
            // small one.
            assertTrue(width(new File(large, page)) > width(new File(small, page)));
        }
        // The PDF has two pages, so exactly two files are expected in the large folder.
        assertEquals(2, large.list().length);
    }

    @Test
    public void remoteRequestUploadsPreviews() throws Exception {
        try (TempServer ts = new TempServer(tempServerUrl)) {
            Response pdf = ts.upload(Files.readAllBytes(PDF.toPath()));
            JSONObject reply = request(remote(pdf.getIdentifier(), pdf.getKey()));

            assertEquals(AbstractWorker.CODE_OK, reply.getInt("code"));
            JSONObject previews = reply.getJSONObject("previews");
            for (String size : new String[]{"large", "small"}) {
                JSONArray pages = previews.getJSONArray(size);
                assertEquals(2, pages.length());
                assertEquals("1.png", pages.getJSONObject(0).getString("name"));
                assertEquals("2.png", pages.getJSONObject(1).getString("name"));
            }
            JSONObject page = previews.getJSONArray("large").getJSONObject(1);
            File png = ts.download(page.getString("id"), page.getString("key"), "2.png");
            // Expected width is the page width times the large scale, rounded: with a scale of 1.5
            // it would be 200 × 1.5 = 300 pixels.
            assertEquals(Math.round(PDF_WIDTH * PdfPreview.scaleLarge), width(png));
        }
    }

    @Test
    public void badRequestsAnswerErrorAndWorkerGoesOn() throws Exception {
        // The expected messages match exactly, so "Missing params!" and "Missing params" must stay
        // distinct.
        assertError("Missing params!", request(new JSONObject()));
        assertError("Missing params", request(new JSONObject().put("local", true)
                .put("targetLarge", "a").put("targetSmall", "b").put("targetText", "c")));
        assertError("Missing params", request(new JSONObject().put("local", false).put("file", new JSONObject().put("id", "x"))));
        // Posts raw bytes straight to the stub, skipping Aes, so the stored file cannot be
        // decrypted; the stub answers with its new identifier.
        HttpURLConnection upload = (HttpURLConnection) new URL(tempServerUrl).openConnection();
        upload.setDoOutput(true);
        upload.getOutputStream().write("not encrypted".getBytes(StandardCharsets.UTF_8));
        String corrupted = new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Because this comes after three failed requests, getting a reply here also shows that the
        // worker is still consuming.
        assertError("Cannot read decrypted file!", request(remote(corrupted, "0123456789abcdef0123456789abcdef")));
    }

    @Test
    public void startWithoutPasswordFails() throws Exception {
        // A separate JVM with the test classpath and only -u, so the missing password makes the
        // start fail; stderr is merged so the message can be read.
        Process process = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"), PdfPreview.class.getName(), "-u", "guest")
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(0, process.waitFor());
        assertTrue(output, output.contains("Missing mandatory cmd args!"));
    }
}
