/*
 * Holds one variable's state for a solver: a priority used for ordering and printing, a computed
 * value, and a duplicate-free array of the SolverRow clients that reference it. setFinalValue and
 * removeFromAllClients notify every client and then drop them all. reset clears the object for
 * reuse.
 */
package unnamed;

import java.util.Arrays;

public final class SortableItem implements Comparable {
    public boolean resolved;
    public float computedValue;
    public int priority = -1;
    public int index = -1;
    public int usageCount = 0;
    public boolean inGoal = false;
    public final float[] startValues = new float[9];
    public final float[] direction = new float[9];
    public f9Holder[] unusedPlaceholder = null;
    public SolverRow[] clients = new SolverRow[16];
    public int clientCount = 0;
    public int lastCount = 0;
    public int type;

    public SortableItem(int i) {
        this.type = i;
    }

    /**
     * Rows are compared by identity, so each row is stored at most once.
     */
    public final void addClient(SolverRow solverRow) {
        int i2 = 0;
        while (true) {
            int i3 = this.clientCount;
            if (i2 >= i3) {
                break;
            }
            if (this.clients[i2] == solverRow) {
                return;
            } else {
                i2++;
            }
        }
        SolverRow[] solverRowArr = this.clients;
        // A full array doubles its length, for example from 16 to 32, and the old entries are
        // copied over.
        if (this.clientCount >= solverRowArr.length) {
            SolverRow[] solverRowArr2 = new SolverRow[solverRowArr.length << 1];
            this.clients = solverRowArr2;
            System.arraycopy(solverRowArr, 0, solverRowArr2, 0, solverRowArr.length);
        }
        SolverRow[] solverRowArr3 = this.clients;
        int i4 = this.clientCount;
        solverRowArr3[i4] = solverRow;
        this.clientCount = i4 + 1;
    }

    public final void removeClient(SolverRow solverRow) {
        int i2 = this.clientCount;
        for (int i3 = 0; i3 < i2; i3++) {
            if (this.clients[i3] == solverRow) {
                // Later entries shift left by one to close the gap, which keeps the clients in
                // their original order.
                while (i3 < i2 - 1) {
                    SolverRow[] solverRowArr = this.clients;
                    solverRowArr[i3] = solverRowArr[i3 + 1];
                    i3++;
                }
                this.clientCount--;
                return;
            }
        }
    }

    public final void reset() {
        this.type = 5;
        this.usageCount = 0;
        this.priority = -1;
        this.index = -1;
        this.computedValue = 0.0f;
        this.inGoal = false;
        for (int i = 0; i < this.clientCount; i++) {
            this.clients[i] = null;
        }
        this.clientCount = 0;
        this.lastCount = 0;
        this.resolved = false;
        // Only direction is zeroed; startValues keep their old contents.
        Arrays.fill(this.direction, 0.0f);
    }

    @Override // java.lang.Comparable
    public final int compareTo(Object obj) {
        // Items sort by ascending priority, and a new item starts with priority -1.
        return this.priority - ((SortableItem) obj).priority;
    }

    public final void setFinalValue(SolverSystem solverSystem, float f) {
        this.computedValue = f;
        this.inGoal = true;
        int i = this.clientCount;
        this.index = -1;
        // Each client is notified before the count is cleared, and every applyResolved call
        // receives false as its last argument.
        for (int i2 = 0; i2 < i; i2++) {
            this.clients[i2].applyResolved(solverSystem, this, false);
        }
        this.clientCount = 0;
    }

    public final void removeFromAllClients(SolverSystem solverSystem, SolverRow solverRow) {
        int i2 = this.clientCount;
        for (int i3 = 0; i3 < i2; i3++) {
            // Every client substitutes the given row; afterwards the count drops to zero, which
            // drops all clients.
            this.clients[i3].substituteRow(solverSystem, solverRow, false);
        }
        this.clientCount = 0;
    }

    @Override
    public final String toString() {
        return "" + this.priority;
    }
}
