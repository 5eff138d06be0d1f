package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps a page's resources in the application's language.
 */
public abstract class QueueUtil {

    /**
     * Gives the resources the locale of the application's resources (where the chosen app
     * language is set) when they carry another one; nothing happens when they already match.
     */
    public static void syncResources(Resources resources, Context context) {
        if (context == null || context.getResources() == resources) {
            return;
        }
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        if (!locale.equals(resources.getConfiguration().getLocales().get(0))) {
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }
}
