package melvavo.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Liefert die Texte der Oberfläche aus dem Bundle {@code melvavo/i18n/messages}.
 */
public final class I18n {

    private static final Locale LOCALE = Locale.GERMANY;

    private static volatile ResourceBundle bundle;

    private I18n() {
    }

    /** Lädt das Bundle; wird vor dem ersten Fenster aufgerufen. */
    public static void initialize() {
        bundle = ResourceBundle.getBundle("melvavo.i18n.messages", LOCALE);
    }

    /** Formatiert den Text zu {@code key}; ein fehlender Schlüssel liefert "!key!". */
    public static String text(String key, Object... args) {
        if (bundle == null) {
            initialize();
        }
        try {
            String pattern = bundle.getString(key);
            return args.length == 0 ? pattern : new MessageFormat(pattern, LOCALE).format(args);
        } catch (MissingResourceException exception) {
            return "!" + key + "!";
        }
    }

    public static Locale locale() {
        return LOCALE;
    }

    /** Chromium erwartet die Sprache als Locale-Name, z.B. "de". */
    public static String chromiumLocale() {
        return LOCALE.getLanguage();
    }
}
