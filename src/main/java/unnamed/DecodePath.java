/*
 * Tries a non-empty list of DecodeStep objects in order and returns the first resource produced.
 * Each step's LoadFailedException is collected along the way. If no step succeeds, a single
 * LoadFailedException carries all of them. The scratch list for failures is borrowed from an
 * Allocator and handed back in finally on every exit path.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DecodePath {
    public final Allocator listPool;
    public final List decodePaths;
    public final String failureMessage;

    public DecodePath(Class cls, Class cls2, Class cls3, List list, Allocator allocator) {
        this.listPool = allocator;
        // An empty step list is rejected here; throw null guarantees the constructor ends with an
        // exception even if Platform.fail returns.
        if (list.isEmpty()) {
            Platform.fail("Must not be empty.");
            throw null;
        }
        this.decodePaths = list;
        // For example, the classes String, Bitmap and Drawable give "Failed
        // LoadPath{String->Bitmap->Drawable}".
        this.failureMessage = "Failed LoadPath{" + cls.getSimpleName() + "->" + cls2.getSimpleName() + "->" + cls3.getSimpleName() + '}';
    }

    public final Resource decode(int i, int i2, RewindableData rewindableData, LoadInfo loadInfo, DecodeCallback decodeCallback) throws LoadFailedException {
        Resource resource;
        Allocator allocator = this.listPool;
        List list = (List) allocator.acquire();
        try {
            List list2 = this.decodePaths;
            int size = list2.size();
            resource = null;
            // the first step that yields a resource wins; failures are collected
            for (int i3 = 0; i3 < size; i3++) {
                try {
                    resource = ((DecodeStep) list2.get(i3)).decode(i, i2, rewindableData, loadInfo, decodeCallback);
                } catch (LoadFailedException e) {
                    list.add(e);
                }
                // A step that returns null without throwing adds no failure; the loop simply moves
                // on to the next step.
                if (resource != null) {
                    break;
                }
            }
            if (resource == null) {
                // The failures are copied because the pooled list goes back to the allocator in
                // finally and may be reused.
                throw new LoadFailedException(this.failureMessage, new ArrayList(list));
            }
            return resource;
        } finally {
            allocator.release(list);
        }
    }

    @Override
    public final String toString() {
        return "LoadPath{decodePaths=" + Arrays.toString(this.decodePaths.toArray()) + '}';
    }
}
