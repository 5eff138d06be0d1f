/*
 * Builds Glide load data from a model, size and options, and reports which models it accepts.
 */
package unnamed;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;

public interface ResultFactory {
    ModelLoader.LoadData create(Object obj, int i, int i2, Options options);

    boolean accepts(Object value);
}
