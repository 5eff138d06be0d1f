/*
 * Lazily builds one shared instance, using double-checked locking on the class.
 */
package unnamed;

public final class AppSingleton extends MixOrder {
    public static volatile AppSingleton instance;

    public static AppSingleton getInstance() {
        if (instance == null) {
            synchronized (AppSingleton.class) {
                if (instance == null) {
                    AppSingleton obj = new AppSingleton();
                    new Warmup();
                    // The volatile field is set only after the object is built and Warmup is
                    // created, so other threads never see a half-built instance.
                    instance = obj;
                }
            }
        }
        return instance;
    }
}
