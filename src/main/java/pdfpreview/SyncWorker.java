/*
 * Worker thread that takes PDF preview requests from a RabbitMQ queue one at a time and answers
 * each one with a JSON reply sent to the request's reply-to queue. A request either names local
 * paths, in which case the PNGs are written to disk, or names a file on the temp server, which is
 * downloaded, rendered and uploaded again page by page, and the reply lists the ids and keys the
 * upload returns. Each delivery gets a reply and an ack, carrying CODE_OK or CODE_ERR. A failure
 * outside message handling makes the thread wait and then reconnect, and this repeats without end.
 */
package pdfpreview;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BasicProperties;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.QueueingConsumer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import tempServer.Response;
import tempServer.TempServer;

public class SyncWorker extends AbstractWorker {

    /**
     * Milliseconds, one minute, to wait before reconnecting after the connection or channel fails.
     */
    public static final int RECONNECT_INTERVAL = 60000;
    /**
     * With manual acks this lets the broker hold at most one unacknowledged message for this
     * consumer, so a busy worker gets no further requests until it acks.
     */
    public static final int PREFETCH_COUNT = 1;

    @Override
    public void run() {
        Connection connection = null;
        Channel channel = null;

        // This loop never exits; each pass builds a new connection from the current static
        // settings.
        while (true) {
            try {
                // create connection
                ConnectionFactory factory = new ConnectionFactory();
                factory.setHost(PdfPreview.host);
                factory.setPort(PdfPreview.port);
                factory.setUsername(PdfPreview.user);
                factory.setPassword(PdfPreview.password);
                factory.setVirtualHost(PdfPreview.virtualHost);

                connection = factory.newConnection();
                channel = connection.createChannel();
                channel.basicQos(PREFETCH_COUNT); // preload max of N messages

                // Declares the queue durable, not exclusive and not auto-deleted, and does not
                // wait for the broker to confirm.
                channel.queueDeclareNoWait(PdfPreview.sQueue, true, false, false, null);
                QueueingConsumer consumer = new QueueingConsumer(channel);
                // autoAck is false, so a message is acked only after its reply has been published;
                // if the channel closes first, the broker delivers the message again.
                channel.basicConsume(PdfPreview.sQueue, false, consumer);

                // process messages
                while (true) {
                    println("Sync worker with ID " + this.getId() + " is waiting for request...");
                    // Blocks until a message arrives; an exception here, such as a closed
                    // connection, leaves this loop and goes to the reconnect path below.
                    QueueingConsumer.Delivery delivery = consumer.nextDelivery();
                    BasicProperties props = delivery.getProperties();
                    // The reply carries only the request's correlation id, so the caller can match
                    // the reply to its request.
                    AMQP.BasicProperties replyProps = new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId()).build();

                    // process message
                    JSONObject respJson = new JSONObject();
                    try {
                        // The body is decoded with the platform default charset, while the reply
                        // below is encoded as UTF-8.
                        String message = new String(delivery.getBody());
                        JSONObject json = new JSONObject(message);
                        if (!json.has("local")) {
                            throw new Exception("Missing params!");
                        }
                        // Local mode renders the PDF at "path" twice, at the large and small
                        // scales, and writes the PNGs into the targetLarge and targetSmall
                        // directories; the reply then holds only the code.
                        if (json.getBoolean("local")) {
                            if (!json.has("path") || !json.has("targetLarge") || !json.has("targetSmall") || !json.has("targetText")) {
                                throw new Exception("Missing params");
                            }
                            File pdf = new File(json.getString("path"));
                            BufferedImage[] previewsLarge = createPreview(pdf, PdfPreview.scaleLarge);
                            BufferedImage[] previewsSmall = createPreview(pdf, PdfPreview.scaleSmall);
                            savePreviews(previewsLarge, new File(json.getString("targetLarge")));
                            savePreviews(previewsSmall, new File(json.getString("targetSmall")));
                        }
                        else {
                            // Remote mode expects a body such as
                            // {"local":false,"file":{"id":...,"key":...}} that points to a stored
                            // PDF on the temp server.
                            if (!json.has("file")) {
                                throw new Exception("Missing params");
                            }
                            JSONObject jsonFile = json.getJSONObject("file");
                            if (!jsonFile.has("id") || !jsonFile.has("key")) {
                                throw new Exception("Missing params");
                            }
                            try(TempServer ts = new TempServer(PdfPreview.tempServer)){
                                print("Downloading file from tempserver...");
                                // download file from temp server
                                File pdfFile = ts.download(jsonFile.getString("id"), jsonFile.getString("key"), "a.pdf");
                                println("OK");
                                // create previews
                                print("Creating large previews...");
                                BufferedImage[] previewsLarge = createPreview(pdfFile, PdfPreview.scaleLarge);
                                println("OK");
                                print("Creating small previews...");
                                BufferedImage[] previewsSmall = createPreview(pdfFile, PdfPreview.scaleSmall);
                                println("OK");
                                // upload previews to temp server
                                print("Uploading previews to tempserver...");
                                JSONArray large = new JSONArray();
                                // Each page is encoded to PNG in memory and uploaded as its own
                                // file, and an entry {id, key, name} is recorded for it; the third
                                // page gets the name "3.png".
                                for (int i = 0; i < previewsLarge.length; i++) {
                                                                        
                                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                                        ImageIO.write(previewsLarge[i], "png", baos);
                                        Response uplResp = ts.upload(baos.toByteArray());
                                        Map<String, String> fileMap = new HashMap<>();
                                        fileMap.put("id", uplResp.getIdentifier());
                                        fileMap.put("key", uplResp.getKey());
                                        fileMap.put("name", (i + 1) + ".png");
                                        large.put(fileMap);
                                        baos.flush();
                                        baos.close();
                                    }
                                    finally{
                                        // Runs whether or not the upload succeeded, so the page
                                        // image is flushed even when an exception leaves the loop.
                                        previewsLarge[i].flush();
                                    }
                                }

                                JSONArray small = new JSONArray();
                                for (int i = 0; i < previewsSmall.length; i++) {                                    
                                    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                                        ImageIO.write(previewsSmall[i], "png", baos);
                                        Response uplResp = ts.upload(baos.toByteArray());
                                        Map<String, String> fileMap = new HashMap<>();
                                        fileMap.put("id", uplResp.getIdentifier());
                                        fileMap.put("key", uplResp.getKey());
                                        fileMap.put("name", (i + 1) + ".png");
                                        small.put(fileMap);
                                    }
                                    finally{
                                        previewsSmall[i].flush();
                                    }
                                }
                                ts.close();
                                println("OK");
                                JSONObject files = new JSONObject();
                                files.put("large", large);
                                files.put("small", small);
                                // The reply then has the form
                                // {"code":1,"previews":{"large":[...],"small":[...]}}, with the
                                // two arrays in page order.
                                respJson.put("previews", files);
                            }
                        }
                        respJson.put("code", AbstractWorker.CODE_OK);
                    } catch (Exception ex) {
                        // Any failure, whether missing params, bad JSON, a render error or an
                        // upload error, becomes CODE_ERR with the exception's message, which may
                        // be null.
                        respJson.put("code", AbstractWorker.CODE_ERR);
                        respJson.put("msg", ex.getMessage());
                    } finally {
                        // send message
                        channel.basicPublish("", props.getReplyTo(), replyProps, respJson.toString().getBytes("UTF-8"));
                        // send acknowledge
                        channel.basicAck(delivery.getEnvelope().getDeliveryTag(), false);
                    }
                }

            } catch (Exception ex) {
                // The message is printed only in verbose mode; after the wait, the outer loop
                // opens a new connection.
                println(ex.getMessage());
                try {
                    sleep(RECONNECT_INTERVAL);
                } catch (InterruptedException ex1) {
                    // An interrupt during the wait is only logged, and the loop still reconnects.
                    Logger.getLogger(SyncWorker.class.getName()).log(Level.SEVERE, null, ex1);
                }
            } finally {
                try {
                    // The connection is closed first, which also closes its channels, so the
                    // channel check that follows usually finds the channel already closed.
                    if (connection != null && connection.isOpen()) {
                        connection.close();
                    }
                    if (channel != null && channel.isOpen()) {
                        channel.close();
                    }
                } catch (TimeoutException | IOException ex) {
                    Logger.getLogger(PdfPreview.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    
}
