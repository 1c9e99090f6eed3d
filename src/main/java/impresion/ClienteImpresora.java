/*
 * Polls a print server every three seconds for the next pending job of the locally configured
 * register and print type, prints its text on the default printer and then reports the job as
 * printed. A single background thread runs the cycle of chequearYProcesar, procesarImpresion,
 * imprimirFisico and marcarComoImpreso. The volatile flags ejecutando and hilo are shared by that
 * thread, main, iniciarSincronizador and detenerSincronizador. Start and stop are synchronized on
 * the class. main only waits while the flag stays true.
 */
package impresion;

import config.ConfigLocal;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONObject;

public class ClienteImpresora {

    /**
     * Read once when the class loads; the system property caja.url overrides the fallback, and
     * both the polling URL and the marking URL are built on it.
     */
    private static final String BASE_URL = System.getProperty("caja.url", "https://caja.example");
    /**
     * Pause between polling cycles, also reused by main as its own wait step.
     */
    private static final int INTERVALO_MS = 3000;

    /**
     * Shared run flag: written only inside synchronized start, stop and thread-exit code, and read
     * without locking by main and the polling thread, hence volatile.
     */
    private static volatile boolean ejecutando = false;

    /** The current polling thread; a thread that a restart has replaced stops at its next check. */
    private static volatile Thread hilo;

    public static void main(String[] args) {
        // iniciarSincronizador sets the flag to true before it returns, so the wait loop below is
        // entered at least once.
        iniciarSincronizador();

        // Keeps the program alive while the daemon synchronizer runs.
        while (ejecutando) {
            try {
                Thread.sleep(INTERVALO_MS);
            } catch (InterruptedException ie) {
                // Interrupting main ends the program, because the polling thread is a daemon.
                break;
            }
        }
    }

    /**
     * Restart trace: detenerSincronizador clears the flag while the old thread sleeps, a new call
     * passes the guard and assigns a new hilo, and the old thread then wakes, fails the identity
     * check and exits without clearing the flag.
     */
    public static synchronized void iniciarSincronizador() {
        if (ejecutando) {
            System.out.println("[IMPRESORA] El sincronizador ya está ejecutándose.");
            return;
        }

        ejecutando = true;

        hilo = new Thread(() -> {
            System.out.println("==========================================");
            System.out.println(" PuntoVenta - Sincronizador de Impresión ");
            System.out.println("==========================================");

            // The identity check lets a replaced thread stop even when the flag is true again for
            // its successor.
            while (ejecutando && hilo == Thread.currentThread()) {
                try {
                    chequearYProcesar();
                } catch (Exception e) {
                    System.err.println("[IMPRESORA ERROR] " + LocalDateTime.now());
                    System.err.println("Mensaje: " + e.getMessage());
                }

                try {
                    Thread.sleep(INTERVALO_MS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt status that catching the exception cleared, then
                    // leaves the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Reset here as well so that after an interrupt the synchronizer can be started again,
            // unless a restart has already handed the flag to a newer thread.
            synchronized (ClienteImpresora.class) {
                if (hilo == Thread.currentThread()) ejecutando = false;
            }
            System.out.println("[IMPRESORA] Sincronizador detenido.");
        }, "PuntoVenta-Impresora");

        // Daemon thread: it does not keep the JVM alive by itself; main waits while it runs.
        hilo.setDaemon(true);
        hilo.start();
    }

    /**
     * Validates local configuration, asks the server for one pending job and hands a non-empty
     * body on; exceptions propagate to the polling loop.
     */
    private static void chequearYProcesar() throws Exception {
        int cajaId = ConfigLocal.getCajaIdLocal();
        String tipo = ConfigLocal.getTipoLocal();

        // A null type is treated like an empty one, and surrounding spaces are dropped before
        // validation.
        if (tipo == null) tipo = "";
        tipo = tipo.trim();

        // Checks run in this order, so with an unset register the type is never examined; each
        // failing check skips only the current cycle.
        if (cajaId <= 0) {
            System.out.println("[IMPRESORA] Caja no configurada.");
            return;
        }

        if (tipo.isEmpty()) {
            System.out.println("[IMPRESORA] Tipo de impresión no configurado.");
            return;
        }

        if (!esTipoValido(tipo)) {
            System.err.println("[IMPRESORA] Tipo de impresión inválido: " + tipo);
            return;
        }

        // Example: cajaId 3 and tipo "ticket" give /api/pendientes?cajaId=3&tipo=ticket, keeping
        // the configured letter case.
        String apiUrl = BASE_URL + "/api/pendientes?cajaId="
                + URLEncoder.encode(String.valueOf(cajaId), "UTF-8")
                + "&tipo=" + URLEncoder.encode(tipo, "UTF-8");

        System.out.println("[IMPRESORA] Consultando -> Caja: " + cajaId + " | Tipo: " + tipo);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Caching is off so that each poll reaches the server.
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "PuntoVenta-Impresora/1.0");
            conn.setRequestProperty("Accept", "application/json");

            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                String jsonRaw = leerRespuesta(conn);

                // An empty body, {} or null all mean nothing is pending.
                if (jsonRaw.isEmpty() || jsonRaw.equals("{}") || jsonRaw.equals("null")) {
                    return;
                }

                procesarImpresion(jsonRaw, cajaId, tipo);
            } else {
                System.err.println("[IMPRESORA] Servidor respondió HTTP " + responseCode);
            }

        } finally {
            // Runs on every path, including exceptions from getResponseCode or reading.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Parses the pending job, prints its content and acknowledges it only when printing reported
     * success.
     */
    private static void procesarImpresion(String jsonRaw, int cajaId, String tipo) throws Exception {
        JSONObject obj = new JSONObject(jsonRaw);

        if (!obj.has("id")) {
            return;
        }

        // getInt throws if id is absent in a usable numeric form, and the polling loop logs that.
        int id = obj.getInt("id");
        String contenido = obj.optString("contenido", "");

        if (contenido.isEmpty()) {
            System.err.println("[IMPRESORA] La impresión #" + id + " no tiene contenido.");
            return;
        }

        System.out.println(">>> Impresión detectada | ID: " + id + " | Caja: " + cajaId + " | Tipo: " + tipo);

        boolean exito = imprimirFisico(contenido);

        if (exito) {
            // Reached only after a successful print; otherwise no mark request is sent for this
            // id.
            marcarComoImpreso(id);
        }
    }

    private static boolean esTipoValido(String tipo) {
        // Case-insensitive, so "Ticket" passes.
        return "TICKET".equalsIgnoreCase(tipo)
                || "ETIQUETA".equalsIgnoreCase(tipo)
                || "OTROS".equalsIgnoreCase(tipo);
    }

    /**
     * readLine strips line terminators and the lines are joined without separators before
     * trimming.
     */
    private static String leerRespuesta(HttpURLConnection conn) throws Exception {
        StringBuilder response = new StringBuilder();

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {

            String linea;
            while ((linea = in.readLine()) != null) {
                response.append(linea);
            }
        }

        return response.toString().trim();
    }

    /**
     * Renders the text on one tall page of the default print service; returns false when no
     * service exists, it cannot be assigned, or printing throws.
     */
    private static boolean imprimirFisico(final String texto) {
        PrinterJob job = PrinterJob.getPrinterJob();
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();

        if (service == null) {
            System.err.println("[IMPRESORA] No se encontró impresora.");
            return false;
        }

        try {
            job.setPrintService(service);
        } catch (PrinterException e) {
            System.err.println("[IMPRESORA] No se pudo asignar la impresora: " + e.getMessage());
            return false;
        }

        PageFormat pf = job.defaultPage();
        Paper paper = new Paper();

        // Paper measures in 1/72 inch; the imageable area is one unit narrower than the paper and
        // starts at its corner.
        double width = 203.76;
        double height = 2000.0;

        paper.setSize(width, height);
        paper.setImageableArea(0, 0, width - 1, height);

        pf.setPaper(paper);
        pf.setOrientation(PageFormat.PORTRAIT);

        job.setPrintable((graphics, pageFormat, pageIndex) -> {
            // Everything is drawn on page 0, so text past the page height is not carried to
            // another page.
            if (pageIndex > 0) {
                return Printable.NO_SUCH_PAGE;
            }

            Graphics2D g2d = (Graphics2D) graphics;
            g2d.setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            );

            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            g2d.setFont(new Font("Monospaced", Font.BOLD, 7));
            g2d.setColor(Color.BLACK);

            // The limit -1 keeps trailing empty strings, so "A\nB\n" yields three lines and three
            // baselines.
            String[] lineas = texto.split("\n", -1);
            // Baselines fall at 12, 23, 34 and so on, 11 units apart.
            int y = 12;

            for (String linea : lineas) {
                g2d.drawString(linea, 0, y);
                y += 11;
            }

            return Printable.PAGE_EXISTS;
        }, pf);

        try {
            // Success means the job was accepted by the print service without a PrinterException.
            job.print();
            System.out.println("✅ Impresión enviada a: " + service.getName());
            return true;
        } catch (PrinterException e) {
            System.err.println("❌ Error al imprimir:");
            e.printStackTrace();
            return false;
        }
    }

    private static void marcarComoImpreso(int id) throws Exception {
        // Sends the id in the query string of a POST with no request body.
        String marcarUrl = BASE_URL + "/api/marcar?id=" + id;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(marcarUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("User-Agent", "PuntoVenta-Impresora/1.0");

            int responseCode = conn.getResponseCode();

            // A non-200 answer is only logged; the job stays printed but unacknowledged from this
            // side.
            if (responseCode == 200) {
                System.out.println("✅ Impresión #" + id + " marcada como IMPRESA.");
            } else {
                System.err.println("⚠ No se pudo marcar #" + id + " | HTTP " + responseCode);
            }
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Only clears the flag; the thread stops after its current request and sleep, and main's wait
     * loop also ends.
     */
    public static synchronized void detenerSincronizador() {
        ejecutando = false;
    }
}
