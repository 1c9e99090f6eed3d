// Stand-in for the caja server: serves the pending print jobs of a JSON file and marks them printed.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /api/pendientes?cajaId=X[&tipo=Y] answers the lowest-id job not yet marked for that caja
 * (and type, ignoring case) as {"id":…,"contenido":…}, or {} when there is none;
 * POST /api/marcar?id=N marks a job printed (404 for an unknown id).
 */
public class ServidorCaja {

    private final HttpServer server;
    private final List<JSONObject> trabajos = new ArrayList<>();
    private final Set<Integer> impresos = ConcurrentHashMap.newKeySet();
    private final AtomicInteger peticiones = new AtomicInteger();

    public ServidorCaja(int puerto, JSONArray lista) throws IOException {
        for (int i = 0; i < lista.length(); i++) {
            trabajos.add(lista.getJSONObject(i));
        }
        trabajos.sort(Comparator.comparingInt(t -> t.getInt("id")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        server.createContext("/api/pendientes", this::pendientes);
        server.createContext("/api/marcar", this::marcar);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public boolean impreso(int id) {
        return impresos.contains(id);
    }

    public int peticiones() {
        return peticiones.get();
    }

    private void pendientes(HttpExchange ex) throws IOException {
        Map<String, String> q = parametros(ex);
        JSONObject respuesta = new JSONObject();
        for (JSONObject t : trabajos) {
            if (!impresos.contains(t.getInt("id"))
                    && String.valueOf(t.get("cajaId")).equals(q.get("cajaId"))
                    && (q.get("tipo") == null || t.optString("tipo").equalsIgnoreCase(q.get("tipo")))) {
                respuesta.put("id", t.getInt("id")).put("contenido", t.optString("contenido"));
                break;
            }
        }
        responder(ex, 200, respuesta.toString());
    }

    private void marcar(HttpExchange ex) throws IOException {
        String id = parametros(ex).get("id");
        for (JSONObject t : trabajos) {
            if (String.valueOf(t.getInt("id")).equals(id)) {
                impresos.add(t.getInt("id"));
                responder(ex, 200, "{}");
                return;
            }
        }
        responder(ex, 404, "{}");
    }

    private static Map<String, String> parametros(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String par : raw.split("&")) {
                String[] kv = par.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private void responder(HttpExchange ex, int estado, String cuerpo) throws IOException {
        peticiones.incrementAndGet();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + estado);
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(estado, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: java -cp "target/dependency/*" stubs/ServidorCaja.java PORT FILE */
    public static void main(String[] args) throws IOException {
        new ServidorCaja(Integer.parseInt(args[0]), new JSONArray(Files.readString(Path.of(args[1])))).start();
    }
}
