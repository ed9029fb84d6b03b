// Stand-in for the server at http://oids.example/JavaSecurity/PKCS/current/tools/dumpasn1.cfg,
// from which com.ibm.security.tools.dumpASN1OidList fetches the OID definitions of the dumpASN1
// tool. It serves the dumpasn1.cfg shipped with the main code (classpath resource
// com/ibm/security/tools/dumpasn1.cfg, from src/main/resources) at that path on 127.0.0.1, port 80
// or the port given as the only argument. stubs/hosts maps oids.example to 127.0.0.1 for JVMs run
// with -Djdk.net.hosts.file=stubs/hosts.
package oidserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class OidServer {

    static final String PATH = "/JavaSecurity/PKCS/current/tools/dumpasn1.cfg";

    public static HttpServer start(int port) throws IOException {
        byte[] cfg;
        try (InputStream in = OidServer.class.getResourceAsStream("/com/ibm/security/tools/dumpasn1.cfg")) {
            cfg = in.readAllBytes();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            // A context matches every path that starts with PATH; only PATH itself is the file.
            if (exchange.getRequestURI().getPath().equals(PATH)) {
                exchange.sendResponseHeaders(200, cfg.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(cfg);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("Serving http://oids.example" + (port == 80 ? "" : ":" + port) + PATH);
    }
}
