package unnamed;

import java.util.Locale;

/**
 * The app's language code for a locale: the bare language, with Chinese split into "zh-Hans" and
 * "zh-Hant" (the codes Program.setAppLanguage turns back into a locale). Null when it has none.
 */
public final class LocaleUtils {
    public static String getLanguageCode(Locale locale) {
        String language = locale.getLanguage();
        if (language.isEmpty()) {
            return null;
        }
        if (!language.equals("zh")) {
            return language;
        }
        String script = locale.getScript();
        String country = locale.getCountry();
        boolean traditional = script.equals("Hant") || (script.isEmpty() && (country.equals("TW") || country.equals("HK") || country.equals("MO")));
        return traditional ? "zh-Hant" : "zh-Hans";
    }
}
