package unnamed;

/**
 * A node of a kind.
 */
public abstract class TreeNode {
    public final byte kind;

    public TreeNode(byte kind) {
        this.kind = kind;
    }
}
