/*
 * The same fields serve two schemes. add and shiftBack treat table as an open-addressed hash set
 * with linear probing: mask is the index mask, size is the element count and threshold is the
 * resize point. The synchronized methods obtain, recycle, trim and setCapacity instead treat table
 * as a stack of free 65536-byte MemoryBlocks. In that scheme threshold counts free blocks, size
 * counts blocks handed out, and mask holds the byte target that trim works toward.
 */
package unnamed;

import java.util.Arrays;

public final class ObjectPoolSet {
    public int mask;
    public int size;
    public int threshold;
    public Object[] table;

    public ObjectPoolSet() {
        this.threshold = 0;
        this.table = new MemoryBlock[100];
    }

    public final void add(Object obj) {
        Object[] objArr = this.table;
        int i = this.mask;
        // The hash is multiplied and its high half is folded into the low bits before masking, so
        // keys that differ only in high bits can still land in different slots.
        int hash = obj.hashCode() * (-1640531527);
        int i2 = (hash ^ (hash >>> 16)) & i;
        Object obj2 = objArr[i2];
        // linear probing; an equal element already in the table means nothing is added
        while (obj2 != null) {
            if (obj2.equals(obj)) {
                return;
            }
            i2 = (i2 + 1) & i;
            obj2 = objArr[i2];
        }
        objArr[i2] = obj;
        int i3 = this.size + 1;
        this.size = i3;
        // When the count reaches threshold the table doubles and threshold becomes 75% of the new
        // length; for example, 16 slots become 32 with a threshold of 24.
        if (i3 >= this.threshold) {
            Object[] objArr2 = this.table;
            int length = objArr2.length;
            int i4 = length << 1;
            int i5 = i4 - 1;
            Object[] objArr3 = new Object[i4];
            // move every stored element into the doubled table
            for (int remaining = i3; remaining != 0; remaining--) {
                Object obj3;
                do {
                    length--;
                    obj3 = objArr2[length];
                } while (obj3 == null);
                int hash2 = obj3.hashCode() * (-1640531527);
                int i6 = (hash2 ^ (hash2 >>> 16)) & i5;
                while (objArr3[i6] != null) {
                    i6 = (i6 + 1) & i5;
                }
                objArr3[i6] = objArr2[length];
            }
            this.mask = i5;
            this.threshold = (int) (i4 * 0.75f);
            this.table = objArr3;
        }
    }

    public final synchronized MemoryBlock obtain() {
        // size counts blocks handed out and rises on every obtain, whether the block is reused or
        // new.
        int i = ++this.size;
        int available = this.threshold;
        MemoryBlock memoryBlock;
        // A free block is popped from the stack and its slot cleared. Otherwise a new block is
        // made, and the array doubles once handed-out blocks exceed its length, so every block can
        // later be pushed back.
        if (available > 0) {
            MemoryBlock[] memoryBlockArr = (MemoryBlock[]) this.table;
            available--;
            this.threshold = available;
            memoryBlock = memoryBlockArr[available];
            memoryBlock.getClass();
            ((MemoryBlock[]) this.table)[this.threshold] = null;
        } else {
            memoryBlock = new MemoryBlock(new byte[65536], 0);
            MemoryBlock[] memoryBlockArr2 = (MemoryBlock[]) this.table;
            if (i > memoryBlockArr2.length) {
                this.table = (MemoryBlock[]) Arrays.copyOf(memoryBlockArr2, memoryBlockArr2.length << 1);
            }
        }
        return memoryBlock;
    }

    public final synchronized void recycle(BlockNode blockNode) {
        // Walks the linked nodes, pushing each block onto the free stack and lowering the
        // handed-out count; a following node without a block ends the walk.
        while (blockNode != null) {
            MemoryBlock[] memoryBlockArr = (MemoryBlock[]) this.table;
            int i = this.threshold;
            this.threshold = i + 1;
            MemoryBlock memoryBlock = (MemoryBlock) blockNode.block;
            memoryBlock.getClass();
            memoryBlockArr[i] = memoryBlock;
            this.size--;
            blockNode = (BlockNode) blockNode.next;
            if (blockNode != null && blockNode.block == null) {
                blockNode = null;
            }
        }
    }

    // Removes the entry at index i by shifting later entries of the same probe run back.
    public final void shiftBack(int i, int i2, Object[] objArr) {
        this.size--;
        while (true) {
            int i3 = i + 1;
            while (true) {
                i3 &= i2;
                Object obj = objArr[i3];
                if (obj == null) {
                    objArr[i] = null;
                    return;
                }
                int hash = obj.hashCode() * (-1640531527);
                int i4 = (hash ^ (hash >>> 16)) & i2;
                // The entry at i3 moves into the hole at i unless its home slot i4 lies cyclically
                // in (i, i3]. The two branches cover probe runs that do or do not wrap past the
                // table end.
                if (i <= i3 ? i >= i4 || i4 > i3 : i >= i4 && i4 > i3) {
                    objArr[i] = obj;
                    i = i3;
                    break;
                }
                i3++;
            }
        }
    }

    public final synchronized void setCapacity(int i) {
        // Only a lower target triggers trimming; raising the target keeps the existing free
        // blocks.
        boolean z = i < this.mask;
        this.mask = i;
        if (z) {
            trim();
        }
    }

    public final synchronized void trim() {
        // The free stack keeps only as many blocks as the target needs beyond those handed out.
        // For example, if ceilDivide gives 4 for the target and 1 block is handed out, 3 free
        // blocks stay and the rest are dropped.
        int max = Math.max(0, ArrayUtils.ceilDivide(this.mask, 65536) - this.size);
        int i = this.threshold;
        if (max >= i) {
            return;
        }
        Arrays.fill((MemoryBlock[]) this.table, max, i, (Object) null);
        this.threshold = max;
    }

    /**
     * With this constructor every counter stays zero and table stays null.
     */
    public ObjectPoolSet(int i) {
    }
}
