/*
 * Polls a print server for the next pending ticket of a fixed register id, prints its text on the
 * default printer and acknowledges it with a second request. main runs the polling loop on the
 * calling thread. iniciarSincronizador runs the same loop on a new thread. Each cycle goes through
 * chequearYProcesar, imprimirFisico and marcarComoImpreso. All URLs are fixed when the class
 * loads, from the constant register id and the caja.url system property.
 */
package impresion;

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
import java.time.LocalDateTime;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONObject;

public class ClienteImpresora1 {

    // ==========================================
    // --- CONFIGURACIÓN (EDITAR AQUÍ) ---
    private static final String CAJA_ID = "POS-001";
    private static final String BASE_URL = System.getProperty("caja.url", "https://caja.example");
    /**
     * Built once at class initialization from the constant register id; no type parameter is sent.
     */
    private static final String API_URL = BASE_URL + "/api/pendientes?cajaId=" + CAJA_ID;
    private static final String MARCAR_URL = BASE_URL + "/api/marcar?id=";
    // ==========================================

    public static void main(String[] args) {
        System.out.println("==========================================");
        System.out.println(" Sincronizador de Impresión PuntoVenta ");
        System.out.println(" Caja ID: " + CAJA_ID);
        System.out.println("==========================================");
        
        // Runs until the calling thread is interrupted while sleeping; exceptions from a cycle are
        // printed with their stack trace and polling continues.
        while (true) {
            try {
                chequearYProcesar();
            } catch (Exception e) {
                System.err.println("\n[ERROR DE CONEXION] " + LocalDateTime.now());
                e.printStackTrace();
            }
            
            try {
                // Esperar 3 segundos antes de consultar nuevamente
                Thread.sleep(3000); 
            } catch (InterruptedException ie) {
                break;
            }
        }
    }

    /**
     * Requests the pending ticket and, for a 200 response whose trimmed body is neither empty nor
     * {}, parses it and prints it.
     */
    private static void chequearYProcesar() throws Exception {
        URL url = new URL(API_URL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");

        int responseCode = conn.getResponseCode();

        if (responseCode == 200) {
            StringBuilder response = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
            }

            String jsonRaw = response.toString().trim();

            // Solo procesar si hay un objeto JSON válido que contenga un ID de ticket
            if (!jsonRaw.equals("{}") && !jsonRaw.isEmpty()) {
                JSONObject obj = new JSONObject(jsonRaw);
                if (obj.has("id")) {
                    int id = obj.getInt("id");
                    // getString throws when contenido is missing, which ends this cycle before
                    // printing.
                    String contenido = obj.getString("contenido");

                    System.out.println(">>> Ticket detectado #" + id + ". Imprimiendo...");
                    
                    // Enviar a la impresora predeterminada
                    boolean exito = imprimirFisico(contenido);
                    
                    // Acknowledges only after imprimirFisico returned true.
                    if (exito) {
                        // =========================================
                        // PASO DE CONFIRMACIÓN AL SERVIDOR
                        // =========================================
                        marcarComoImpreso(id);
                    }
                }
            }
        } else {
            // Non-200 responses are reported on standard output, not standard error.
            System.out.println("Servidor respondió con código: " + responseCode);
            conn.disconnect();
        }
    }

    /**
     * Same page setup and drawing as the configurable client: one page, width 203.76 and height
     * 2000 in 1/72 inch, 7-point bold monospaced text.
     */
    private static boolean imprimirFisico(final String texto) {
        PrinterJob job = PrinterJob.getPrinterJob();
        PrintService service = PrintServiceLookup.lookupDefaultPrintService();

        if (service == null) {
            System.err.println("❌ No se encontró ninguna impresora instalada.");
            return false;
        }

        try {
            job.setPrintService(service);
        } catch (PrinterException e) {
            System.err.println("❌ Error al asignar la impresora: " + e.getMessage());
            return false;
        }

        PageFormat pf = job.defaultPage();
        Paper paper = new Paper();

        double width = 203.76; 
        double height = 2000.0; 

        paper.setSize(width, height);
        paper.setImageableArea(0, 0, width - 1, height);
        
        pf.setPaper(paper);
        pf.setOrientation(PageFormat.PORTRAIT); 

        job.setPrintable((graphics, pageFormat, pageIndex) -> {
            if (pageIndex > 0) return Printable.NO_SUCH_PAGE;

            Graphics2D g2d = (Graphics2D) graphics;
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            
            g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

            g2d.setFont(new Font("Monospaced", Font.BOLD, 7)); 
            g2d.setColor(Color.BLACK);

            // Without a limit, trailing empty strings are dropped, so "A\nB\n\n" prints only two
            // lines.
            String[] lineas = texto.split("\n");
            int y = 12; 
            for (String linea : lineas) {
                g2d.drawString(linea, 0, y);
                y += 11; 
            }

            return Printable.PAGE_EXISTS;
        }, pf);

        try {
            // true is returned once the print service accepts the job; any PrinterException yields
            // false.
            job.print();
            System.out.println("✅ Ticket enviado a: " + service.getName());
            return true; 
        } catch (PrinterException e) {
            System.err.println("❌ Error de hardware al imprimir:");
            e.printStackTrace();
            return false; 
        }
    }
    
    // --- LÓGICA DE ACUSE DE RECIBO ---
    private static void marcarComoImpreso(int id) throws Exception {
        // Obtenemos la URL de confirmación
        URL url = new URL(MARCAR_URL + id);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");
        
        int res = conn.getResponseCode();
        // Only a 200 response counts as confirmed; other codes are just reported.
        if (res == 200) {
            System.out.println("Confirmación: Ticket #" + id + " marcado como IMPRESO en la nube.");
        } else {
            System.out.println("Advertencia: No se pudo marcar el ticket #" + id + " (Código " + res + ")");
        }
        conn.disconnect();
    }
    
    /**
     * Each call starts one more thread running the same endless loop; it ends only when
     * interrupted during its sleep, and nothing here keeps a reference to it.
     */
    public static void iniciarSincronizador() {
    new Thread(() -> {
        System.out.println("[IMPRESORA] Sincronizador iniciado en segundo plano...");
        while (true) {
            try {
                chequearYProcesar();
            } catch (Exception e) {
                // Logs only the message, unlike main, which prints the full stack trace.
                System.err.println("[IMPRESORA ERROR] " + e.getMessage());
            }
            try { Thread.sleep(3000); } catch (InterruptedException ie) { break; }
        }
    }).start();
}
}
