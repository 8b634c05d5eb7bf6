// Stand-in for the bundled Minecraft limbo server: listens where server.properties says and speaks no protocol.
package limbo;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class Limbo {

    private Limbo() {
    }

    public static void main(String[] args) {
        Properties props = new Properties();
        String address = "?";
        ServerSocket server;
        try {
            try (InputStream in = Files.newInputStream(Path.of("server.properties"))) {
                props.load(in);
            }
            String ip = props.getProperty("server-ip", "").trim();
            String port = props.getProperty("server-port", "").trim();
            address = ip + ":" + port;
            InetSocketAddress bind = ip.isEmpty()
                    ? new InetSocketAddress(Integer.parseInt(port))
                    : new InetSocketAddress(ip, Integer.parseInt(port));
            if (bind.isUnresolved()) {
                throw new IOException("unknown host " + ip);
            }
            server = new ServerSocket();
            server.bind(bind);
            address = ip + ":" + server.getLocalPort();
        } catch (IOException | RuntimeException e) {
            System.out.println("Limbo stand-in ERROR: cannot listen on " + address + ": " + e);
            System.exit(1);
            return;
        }

        // The forwarding settings are only reported, because clients are closed unread and none is
        // checked, whereas the real server applies them to each login.
        System.out.println("Limbo stand-in listening on " + address + " (forwarding: " + forwarding(props) + ")");
        while (true) {
            try (Socket client = server.accept()) {
                // Closed at once: this stand-in has no game to offer.
            } catch (IOException e) {
                System.out.println("Limbo stand-in: accept failed: " + e);
            }
        }
    }

    private static String forwarding(Properties props) {
        if (Boolean.parseBoolean(props.getProperty("velocity-modern", "").trim())) {
            boolean secret = !props.getProperty("forwarding-secrets", "").trim().isEmpty();
            return "velocity-modern, " + (secret ? "secret present" : "secret absent");
        }
        if (Boolean.parseBoolean(props.getProperty("bungeecord", "").trim())) {
            return "bungeecord";
        }
        return "none";
    }
}
