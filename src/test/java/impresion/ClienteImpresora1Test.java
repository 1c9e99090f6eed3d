/*
 * Runs ClienteImpresora1 against a ServidorCaja on the port of the caja.url system property, once
 * through main on its own thread and once through iniciarSincronizador. Each test waits up to 15
 * seconds for a job to be both marked on the server and drawn in impresora.ps, and the server it
 * stores in the field is stopped after it.
 */
package impresion;

import static impresion.Apoyo.MARCA;
import static impresion.Apoyo.esperar;
import static impresion.Apoyo.impreso;
import static impresion.Apoyo.servidor;
import static impresion.Apoyo.trabajo;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.ServidorCaja;

class ClienteImpresora1Test {

    private ServidorCaja servidor;

    @AfterEach
    void detener() {
        servidor.stop();
    }

    @Test
    void mainImprimeYMarcaElTrabajoDePos001() throws Exception {
        // No config_local.properties is written here, yet the POS-001 job, an ETIQUETA, must be
        // marked, while the TICKET job of caja 1 must stay pending.
        servidor = servidor(trabajo(1, "POS-001", "ETIQUETA", "POS ETIQUETA " + MARCA),
                trabajo(2, "1", "TICKET", "OTRA CAJA " + MARCA));
        Thread main = new Thread(() -> ClienteImpresora1.main(new String[0]));
        main.start();

        esperar(() -> servidor.impreso(1) && impreso("POS ETIQUETA " + MARCA));
        assertFalse(servidor.impreso(2));

        // main must end within five seconds of this interrupt.
        main.interrupt();
        main.join(5000);
        assertFalse(main.isAlive());
    }

    @Test
    void sincronizadorEnSegundoPlanoImprimeYMarca() throws Exception {
        servidor = servidor(trabajo(5, "POS-001", "TICKET", "SEGUNDO PLANO " + MARCA));
        ClienteImpresora1.iniciarSincronizador();
        try {
            esperar(() -> servidor.impreso(5) && impreso("SEGUNDO PLANO " + MARCA));
        } finally {
            // The thread has no stop flag; interrupting its sleep ends it, so it takes no other
            // test's jobs.
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                if (Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().equals(ClienteImpresora1.class.getName()))) {
                    e.getKey().interrupt();
                    e.getKey().join(5000);
                }
            }
        }
    }
}
