/*
 * Abstract number source, constructed with super(0), whose createRandom returns the calling
 * thread's shared ThreadLocalRandom instead of a new Random.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class RandomSourceBase extends BaseNumberSource {
    public Random createRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }

    public RandomSourceBase() {
        super(0);
    }
}
