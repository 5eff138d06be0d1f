/*
 * Wraps a media3 Format as a BoxType whose type code is the fixed constant returned by getType.
 */
package unnamed;

import androidx.media3.common.Format;

public final class BoxTypeHolder implements BoxType {

    public final Format source;

    public BoxTypeHolder(Format source) {
        this.source = source;
    }

    @Override
    public final int getType() {
        return 1718776947;
    }
}
