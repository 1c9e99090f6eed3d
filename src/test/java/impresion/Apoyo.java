package impresion;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.ServidorCaja;

/** Shared by the tests: the caja server stand-in, the printer's output and the local config. */
final class Apoyo {

    /**
     * caja.url must be set and carry an explicit port, because getPort gives -1 for a URL that
     * names none.
     */
    static final int PUERTO = URI.create(System.getProperty("caja.url")).getPort();
    /** Makes this run's printed lines unlike those that earlier runs left in the printer's file. */
    static final String MARCA = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
    private static final Path SALIDA = Path.of("impresora.ps");

    private Apoyo() {
    }

    static JSONObject trabajo(int id, String cajaId, String tipo, String contenido) {
        return new JSONObject().put("id", id).put("cajaId", cajaId).put("tipo", tipo).put("contenido", contenido);
    }

    static ServidorCaja servidor(JSONObject... trabajos) throws IOException {
        ServidorCaja servidor = new ServidorCaja(PUERTO, new JSONArray(List.of(trabajos)));
        servidor.start();
        return servidor;
    }

    static void config(String texto) throws IOException {
        Files.writeString(Path.of("config_local.properties"), texto);
    }

    /** Whether the printer's output holds the line; the PostScript draws each line hex-encoded. */
    static boolean impreso(String linea) {
        // "AB" becomes "<4142>". The file is lowercased before the search, so the hex must be
        // lowercase too, which HexFormat.of() gives.
        String hex = "<" + HexFormat.of().formatHex(linea.getBytes(StandardCharsets.ISO_8859_1)) + ">";
        try {
            return Files.readString(SALIDA, StandardCharsets.ISO_8859_1).toLowerCase().contains(hex);
        } catch (IOException e) {
            return false;
        }
    }

    static long tamañoSalida() throws IOException {
        // Gives 0 before the first print so that a size taken up front can still be compared.
        return Files.exists(SALIDA) ? Files.size(SALIDA) : 0;
    }

    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        // Polls every 100 ms for up to 15 s and then fails the assertion rather than hanging the
        // run.
        long fin = System.currentTimeMillis() + 15_000;
        while (!condicion.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < fin, "no se cumplió a tiempo");
            Thread.sleep(100);
        }
    }
}
