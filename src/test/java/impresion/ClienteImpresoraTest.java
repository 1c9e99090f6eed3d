/*
 * Runs ClienteImpresora's poller against a local HTTP server on the caja.url port, with
 * config_local.properties rewritten by each test. Request counts, marked ids and the hex lines in
 * impresora.ps show what the poller fetched, printed and marked. Pollers are found by their thread
 * name, and after each test they are stopped and joined before the server is, so none polls the
 * next test's server.
 */
package impresion;

import static impresion.Apoyo.MARCA;
import static impresion.Apoyo.PUERTO;
import static impresion.Apoyo.config;
import static impresion.Apoyo.esperar;
import static impresion.Apoyo.impreso;
import static impresion.Apoyo.servidor;
import static impresion.Apoyo.tamañoSalida;
import static impresion.Apoyo.trabajo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorCaja;

class ClienteImpresoraTest {

    private ServidorCaja servidor;

    @AfterEach
    void detener() throws InterruptedException {
        ClienteImpresora.detenerSincronizador();
        // Each poller gets up to five seconds to end before the port is bound again.
        for (Thread hilo : pollers()) {
            hilo.join(5000);
        }
        if (servidor != null) {
            servidor.stop();
        }
    }

    private static List<Thread> pollers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("PuntoVenta-Impresora") && t.isAlive())
                .collect(Collectors.toList());
    }

    @Test
    void mainImprimeYMarcaLosTicketsDeSuCajaYTipo() throws Exception {
        config("cajaId=1\ntipo=TICKET\n");
        // The config asks for caja 1 and TICKET, so job 2, an ETIQUETA, must be neither marked nor
        // printed. Job 3 has two lines, and only the second is looked for, since impreso matches
        // one drawn line.
        servidor = servidor(trabajo(1, "1", "TICKET", "TICKET A " + MARCA),
                trabajo(2, "1", "ETIQUETA", "ETIQUETA " + MARCA),
                trabajo(3, "1", "TICKET", "CAFE 1.50\nTICKET B " + MARCA));
        Thread main = new Thread(() -> ClienteImpresora.main(new String[0]));
        main.start();

        esperar(() -> servidor.impreso(1) && servidor.impreso(3));
        esperar(() -> impreso("TICKET A " + MARCA) && impreso("TICKET B " + MARCA));
        assertFalse(servidor.impreso(2));
        assertFalse(impreso("ETIQUETA " + MARCA));
        // main is still running after the jobs are done, and it returns within five seconds only
        // once the poller is stopped.
        assertTrue(main.isAlive());

        ClienteImpresora.detenerSincronizador();
        main.join(5000);
        assertFalse(main.isAlive());
    }

    @Test
    void unSoloPollerQueSeDetieneYVuelveAArrancar() throws Exception {
        config("cajaId=1\ntipo=TICKET\n");
        servidor = servidor();
        ClienteImpresora.iniciarSincronizador();
        // A second start while one poller runs must not add a thread. With no jobs, each GET gets
        // {}, and the test expects exactly one request and one live poller.
        ClienteImpresora.iniciarSincronizador();
        esperar(() -> servidor.peticiones() == 1);
        assertEquals(1, pollers().size());

        ClienteImpresora.detenerSincronizador();
        pollers().get(0).join(5000);
        assertTrue(pollers().isEmpty());

        int antes = servidor.peticiones();
        ClienteImpresora.iniciarSincronizador();
        esperar(() -> servidor.peticiones() > antes);

        // Stopped and started again within one interval: the old thread ends at its wake-up.
        ClienteImpresora.detenerSincronizador();
        ClienteImpresora.iniciarSincronizador();
        // The 3.5-second sleep lets the old thread reach its wake-up and end, leaving only the new
        // poller, which must keep polling.
        Thread.sleep(3500);
        assertEquals(1, pollers().size());
        int despues = servidor.peticiones();
        esperar(() -> servidor.peticiones() > despues);
    }

    @Test
    void configuracionLocalInvalidaNoConsultaYUnCambioValeSinReiniciar() throws Exception {
        // With no file, cajaId reads as 0 and tipo as null. Each case below (a zero caja, a
        // missing tipo, a type outside TICKET, ETIQUETA and OTROS) is held three seconds and must
        // cause no request.
        Files.deleteIfExists(Path.of("config_local.properties"));
        servidor = servidor(trabajo(50, "1", "TICKET", "CONFIG " + MARCA));
        ClienteImpresora.iniciarSincronizador();
        Thread.sleep(500);
        for (String caso : new String[] {"cajaId=0\ntipo=TICKET\n", "cajaId=1\n", "cajaId=1\ntipo=FACTURA\n"}) {
            config(caso);
            Thread.sleep(3000);
            assertEquals(0, servidor.peticiones(), caso);
        }

        // Rewriting the file, with no restart, is enough for job 50 to be fetched, printed and
        // marked.
        config("cajaId=1\ntipo=TICKET\n");
        esperar(() -> servidor.impreso(50) && impreso("CONFIG " + MARCA));
    }

    @Test
    void respuestasSinTrabajoNoImprimenNiMarcan() throws Exception {
        config("cajaId=1\ntipo=TICKET\n");
        List<String> peticiones = new CopyOnWriteArrayList<>();
        Deque<String[]> respuestas = new ArrayDeque<>(List.of(
                new String[] {"500", "{\"id\":40,\"contenido\":\"ERROR " + MARCA + "\"}"},
                new String[] {"200", "null"},
                new String[] {"200", ""},
                new String[] {"200", "{\"contenido\":\"SIN ID " + MARCA + "\"}"},
                new String[] {"200", "{\"id\":41,\"contenido\":\"VALIDO " + MARCA + "\"}"}));
        // This server binds the same port and answers the first five GETs in order: a 500 with a
        // job body, a JSON null, an empty body, a job without id, then a valid job. Any later GET
        // or POST gets 200 with {}.
        HttpServer propio = HttpServer.create(new InetSocketAddress("127.0.0.1", PUERTO), 0);
        propio.createContext("/", ex -> {
            peticiones.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            String[] r = ex.getRequestMethod().equals("GET") && !respuestas.isEmpty()
                    ? respuestas.poll() : new String[] {"200", "{}"};
            byte[] cuerpo = r[1].getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body, whereas 0 would start a chunked one.
            ex.sendResponseHeaders(Integer.parseInt(r[0]), cuerpo.length == 0 ? -1 : cuerpo.length);
            ex.getResponseBody().write(cuerpo);
            ex.close();
        });
        propio.start();
        try {
            ClienteImpresora.iniciarSincronizador();
            esperar(() -> peticiones.contains("POST /api/marcar"));
            // Five GETs before the only POST show that none of the first four answers was marked
            // and that the poller asked again after each one.
            assertEquals(List.of("GET /api/pendientes", "GET /api/pendientes", "GET /api/pendientes",
                    "GET /api/pendientes", "GET /api/pendientes", "POST /api/marcar"), peticiones);
            esperar(() -> impreso("VALIDO " + MARCA));
            assertFalse(impreso("ERROR " + MARCA) || impreso("SIN ID " + MARCA));
        } finally {
            propio.stop(0);
        }
    }

    @Test
    void trabajoSinContenidoQuedaPendienteSinImprimir() throws Exception {
        config("cajaId=1\ntipo=TICKET\n");
        servidor = servidor(trabajo(30, "1", "TICKET", ""));
        long tamaño = tamañoSalida();
        ClienteImpresora.iniciarSincronizador();
        // Because job 30 stays unmarked, both GETs return it, and after them there must be no mark
        // and no new output byte.
        esperar(() -> servidor.peticiones() == 2);
        assertFalse(servidor.impreso(30));
        assertEquals(tamaño, tamañoSalida());
    }
}
