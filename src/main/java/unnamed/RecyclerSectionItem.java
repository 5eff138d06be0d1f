package unnamed;

/**
 * Tree node that also carries the adapter it was built with.
 */
public final class RecyclerSectionItem extends TreeNode {
    public final ByteBufferReader2 adapter;

    public RecyclerSectionItem(int i, ByteBufferReader2 adapter) {
        super(i);
        this.adapter = adapter;
    }
}
