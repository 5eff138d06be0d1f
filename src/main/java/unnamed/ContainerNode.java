/*
 * A tree node with an id and two child lists: leaf items and nested containers. Lookups scan one
 * list for the first child of a given type. toString prints the type name and both lists, calling
 * each child's own toString.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

//Tree node type for nodes with descendants
public final class ContainerNode extends SwipeCallbackBase {
    public final long id;
    public final ArrayList leaves;
    public final ArrayList containers;

    public ContainerNode(int i, long id) {
        super(i);
        this.id = id;
        this.leaves = new ArrayList();
        this.containers = new ArrayList();
    }

    /**
     * Linear scan in insertion order. Returns the first container whose type equals i, or null if
     * there is none or the list is empty.
     */
    public final ContainerNode findContainer(int i) {
        ArrayList list = this.containers;
        int size = list.size();
        for (int index = 0; index < size; index++) {
            ContainerNode containerNode = (ContainerNode) list.get(index);
            if (containerNode.type == i) {
                return containerNode;
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(SwipeCallbackBase.typeName(this.type));
        sb.append(" leaves: ");
        sb.append(Arrays.toString(this.leaves.toArray()));
        sb.append(" containers: ");
        sb.append(Arrays.toString(this.containers.toArray()));
        return sb.toString();
    }

    /**
     * Same scan as findContainer, but over the leaf list, returning the first RecyclerSectionItem
     * of type i or null.
     */
    public final RecyclerSectionItem findLeaf(int i) {
        ArrayList list = this.leaves;
        int size = list.size();
        for (int index = 0; index < size; index++) {
            RecyclerSectionItem leafNode = (RecyclerSectionItem) list.get(index);
            if (leafNode.type == i) {
                return leafNode;
            }
        }
        return null;
    }
}
