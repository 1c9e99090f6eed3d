package config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Local settings of this till, read afresh from config_local.properties in the working directory
 * on every call so that a change takes effect without a restart.
 */
public class ConfigLocal {

    private static final String ARCHIVO = "config_local.properties";

    /** The caja id, or 0 when the file or key is missing or not a number. */
    public static int getCajaIdLocal() {
        try {
            // A missing key gives the empty default, which parseInt rejects, so it ends in the
            // catch and returns 0 like any non-number. trim drops the trailing spaces that
            // Properties keeps in a value.
            return Integer.parseInt(leer().getProperty("cajaId", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The print type (TICKET, ETIQUETA, OTROS), or null when the file or key is missing. */
    public static String getTipoLocal() {
        return leer().getProperty("tipo");
    }

    private static Properties leer() {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Path.of(ARCHIVO))) {
            props.load(in);
        } catch (IOException e) {
            // A missing or unreadable file leaves the settings empty.
        }
        return props;
    }
}
