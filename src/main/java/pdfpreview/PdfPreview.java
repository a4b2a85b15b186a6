/*
 * Reads command-line options into public static settings, then starts a number of SyncWorker
 * threads that read those settings when they connect. The settings must be final before the
 * threads start, because each worker reads the static fields directly and no copy is taken. Each
 * option except -verbose and -help takes the next argument as its value. Startup stops with an
 * exception when no password is given, and the worker count defaults to the number of logical
 * processors.
 */
package pdfpreview;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class PdfPreview {

    /**
     * Broker connection defaults; the -h, -p, -u, -v and -q options replace them.
     */
    public static String host = "localhost";
    public static int port = 5672;
    public static String user = "synopsis";
    /**
     * Has no default; main refuses to start workers while it is null.
     */
    public static String password;
    public static String virtualHost = "synopsis";
    public static String sQueue = "pdf-preview";

    /**
     * Render scales that each worker passes to createPreview for the large and small image sets.
     */
    public static float scaleLarge = 1.4f;
    public static float scaleSmall = 0.4f;
    
    /**
     * Temp server address handed to TempServer for non-local requests; it stays null unless -ts is
     * given.
     */
    public static String tempServer;
    
    /**
     * Set by -verbose; AbstractWorker's print and println write output only when it is true.
     */
    public static boolean debug = false;

    public static void main(String[] args) throws Exception {
        int numOfWorkers = -1;
        installTrustManager();
        // Steps by two because options come as flag/value pairs, so with "-h broker -t 4" index 0
        // reads host and index 2 reads the worker count.
        for (int i = 0; i < args.length; i += 2) {
            // A flag that matches no case is skipped together with the argument after it.
            switch (args[i]) {
                case "-h":
                    host = args[i + 1];
                    break;
                case "-p":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "-u":
                    user = args[i + 1];
                    break;
                case "-passw":
                    password = args[i + 1];
                    break;
                case "-v":
                    virtualHost = args[i + 1];
                    break;
                case "-q":
                    sQueue = args[i + 1];
                    break;
                case "-t":
                    numOfWorkers = Integer.parseInt(args[i + 1]);
                    break;
                case "-ts":
                    tempServer = args[i + 1];
                    break;
                case "-sfl":
                    scaleLarge = Float.parseFloat(args[i + 1]);
                    break;
                case "-sfs":
                    scaleSmall = Float.parseFloat(args[i + 1]);
                    break;                    
                case "-verbose":
                    debug = true;
                    // -verbose has no value, so stepping back one lets the loop's += 2 land on the
                    // very next argument.
                    i--; // takes no value
                    break;
                case "-help":
                    printHelp();
                    // Help prints the usage text and exits with status 1 before any worker starts.
                    System.exit(1);
                    break;
            }
        }
        // user has a default, so in practice this fails only when -passw was not given.
        if (user == null || password == null) {
            throw new Exception("Missing mandatory cmd args! Use -help for hint");
        }
        if (numOfWorkers == -1) {
            // With no -t option there is one worker per logical processor; an explicit -t 0 starts
            // none.
            numOfWorkers = Runtime.getRuntime().availableProcessors();
        }
        // Each worker opens its own broker connection and channel, so N workers give N concurrent
        // consumers.
        for (int i = 0; i < numOfWorkers; i++) {
            new SyncWorker().start();
        }
    }

    private static void printHelp() {
        System.out.println("Command line arguments:");
        System.out.println();
        System.out.println("-h       RabbitMq host          (default: localhost)");
        System.out.println("-p       RabbitMq port          (default: 5672)");
        System.out.println("-u       RabbitMq user          (default: synopsis)");
        System.out.println("-passw   RabbitMq password");
        System.out.println("-v       RabbitMq virtual host  (default: synopsis)");
        System.out.println("-q       RabbitMq queue         (default: pdf-preview)");
        System.out.println("-ts      Temp server Url");
        System.out.println("-t       Workers count          (default: logical cores count)");
        System.out.println("-sfl     Scale factor large     (default: 1.4f)");
        System.out.println("-sfs     Scale factor small     (default: 0.4f)");
        System.out.println("-verbose Display verbose messages");
        System.out.println("-help  Help for lamas :-)");
    }

    /**
     * Builds an SSLContext with the default key and trust managers and makes its socket factory
     * the default for HttpsURLConnection. If the context cannot be created, the error message is
     * printed and startup goes on with the existing default.
     */
    private static void installTrustManager() {
        TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
        };
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom()); // the default trust managers check server certificates
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            System.out.println(e.getMessage());
        }
    }
}
