package zenratia.net.info;

/**
 *  A game host of a host list: address, port and description.
 */
public class HostInfo {

    private String host;
    private int port;
    private String description;

    public HostInfo( String host, int port, String description ) {
        this.host = host;
        this.port = port;
        this.description = description;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDescription() {
        return description;
    }

    /**
     *  The text shown in a host list: "host:port - description".
     */
    public String toDisplayString() {
        return host + ":" + port + (description == null ? "" : " - " + description);
    }

    @Override
    public String toString() {
        return "HostInfo[" + host + ":" + port + ", " + description + "]";
    }
}
