package tempServer;

/**
 *
 * Answer of the temp server to an upload: the identifier the file is stored
 * under and the key it was encrypted with.
 */
public class Response {

    private final String identifier;
    /**
     * Generated on the client for each upload; the server's answer supplies only the identifier.
     */
    private final String key;

    public Response(String identifier, String key) {
        this.identifier = identifier;
        this.key = key;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getKey() {
        return key;
    }
}
