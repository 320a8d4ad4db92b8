// Stand-in for the app's control server, which can't be had here: it answers the app's start-up POST
// over HTTPS on port 443 of this machine with its own settings below, and the JVM's key store
// (javax.net.ssl.keyStore), which it also trusts.
package control;

import android.net.Uri;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ControlServer {

    // The settings it serves; whoever starts it may change them.
    public int timeDelay = 25000;
    public int showLicence = 1;
    public String vahanUrl = "https://vahan.example/vehicle";
    public String licenceUrl = "https://vahan.example/licence";

    private HttpsServer server;

    public ControlServer start() throws Exception {
        server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/master/control/vahaninfo.php", this::reply);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** An empty or missing unique_id gets a new one; a given one comes back unchanged. */
    private void reply(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String uniqueId = Uri.parse("?" + form).getQueryParameter("unique_id");
        if (TextUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
        }
        byte[] body = new JSONObject(Map.of("success", 1, "unique_id", uniqueId, "time_delay", timeDelay,
                "show_licence", showLicence, "vahan_url", vahanUrl, "licence_url", licenceUrl))
                .toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
