/*
 * STAND-IN for the operator's PTT server, which can't be had here. A small working replacement
 * with the parts of the protocol that the client's jobs use, every answer computed from the
 * accounts in accounts.json and the clients' requests, listening on loopback only:
 *   HTTP  (default port 18080)  provisioning, configuration, lists, messages, list management,
 *                                location manager, support-log upload, OAuth sign-in (HttpApi)
 *   TCP   (default port 18081)  signalling: registration with key agreement, presence, calls (Signalling)
 *   UDP   (default port 18082)  the data protocol: floor control and voice relay (VoiceRelay)
 * Accounts and state: Directory; the voice privacy side: ServerCrypto.
 *
 * Start (README, "Stand-in server"): mvn -B -o -q compile exec:java -Dexec.mainClass=server.PttServer
 * Arguments (or system properties ptt.accounts, ptt.data, ptt.http, ptt.tcp, ptt.udp):
 *   [accounts.json path] [--data dir] [--http port] [--tcp port] [--udp port]
 * Ctrl-C stops it.
 */
package server;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public final class PttServer implements AutoCloseable {

    public static final int HTTP_PORT = 18080;
    public static final int TCP_PORT = 18081;
    public static final int UDP_PORT = 18082;

    final Path dataDir;
    final Directory directory;
    final ServerCrypto crypto;
    final Signalling signalling;
    final VoiceRelay relay;
    final HttpApi web;
    /** The keys agreed with each user's client at its last registration, by user id. */
    final Map<Integer, ServerCrypto.SessionKeys> sessionKeys = new HashMap<>();
    /** The last web-service sequence number taken from each user's client. */
    final Map<Integer, Integer> idleSeq = new HashMap<>();
    private volatile boolean quiet;

    /**
     * Starts the server on loopback. A port of 0 takes a free one (tests do); the ports in use are
     * then read with httpPort(), tcpPort() and udpPort().
     */
    public PttServer(Path accounts, Path dataDir, int httpPort, int tcpPort, int udpPort) throws Exception {
        this.dataDir = dataDir;
        directory = new Directory(accounts, dataDir);
        crypto = new ServerCrypto(dataDir, host());
        signalling = new Signalling(this, tcpPort);
        relay = new VoiceRelay(this, udpPort);
        web = new HttpApi(this, httpPort);
    }

    /** The host name clients are given: the loopback address. */
    String host() {
        return "127.0.0.1";
    }

    public int httpPort() {
        return web.port();
    }

    public int tcpPort() {
        return signalling.port();
    }

    public int udpPort() {
        return relay.port();
    }

    /** The provisioning URL a client's manifest names. */
    public String provisionUrl() {
        return web.base() + "/provision/handset.php";
    }

    /** The location a user last reported, or null. */
    public synchronized com.milalia.eptt.core.common.LocationInfo location(int userId) {
        return directory.locations.get(userId);
    }

    /** How many support logs have been uploaded. */
    public int supportLogs() throws java.io.IOException {
        Path dir = dataDir.resolve("support");
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.isDirectory(dir) ? java.nio.file.Files.list(dir) : java.util.stream.Stream.empty()) {
            return (int) files.count();
        }
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    void log(String line) {
        if (!quiet) {
            System.out.println("[ptt-server] " + line);
        }
    }

    @Override
    public void close() throws Exception {
        web.close();
        relay.close();
        signalling.close();
    }

    public static void main(String[] args) throws Exception {
        String accounts = System.getProperty("ptt.accounts", "stubs/server/accounts.json");
        String data = System.getProperty("ptt.data", "target/ptt-server");
        int http = Integer.getInteger("ptt.http", HTTP_PORT);
        int tcp = Integer.getInteger("ptt.tcp", TCP_PORT);
        int udp = Integer.getInteger("ptt.udp", UDP_PORT);
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--data": data = args[++i]; break;
                case "--http": http = Integer.parseInt(args[++i]); break;
                case "--tcp": tcp = Integer.parseInt(args[++i]); break;
                case "--udp": udp = Integer.parseInt(args[++i]); break;
                default: accounts = args[i]; break;
            }
        }
        PttServer server = new PttServer(Paths.get(accounts), Paths.get(data), http, tcp, udp);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.close();
            } catch (Exception e) {
                // stopping anyway
            }
            stopped.countDown();
        }));
        server.log("accounts " + accounts + ", data " + data);
        server.log("provisioning " + server.provisionUrl() + " (branded domain " + server.directory.data.brandedDomain + ")");
        server.log("signalling tcp 127.0.0.1:" + server.tcpPort() + ", voice udp 127.0.0.1:" + server.udpPort());
        for (Directory.User u : server.directory.data.users) {
            server.log("account " + u.username + ": activation code " + u.activationCode + (u.oauth ? " (signs in by OAuth)" : ""));
        }
        server.log("running; Ctrl-C stops it");
        stopped.await();
    }
}
