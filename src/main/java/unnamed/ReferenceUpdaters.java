/*
 * Implements CertificateCleaner's atomic operations with five AtomicReferenceFieldUpdaters
 * supplied by the caller. The compare-and-set methods pass the state, owner and value updaters to
 * ActionBarLike.compareAndSet. Node links and threads are stored with lazySet. Constructor
 * arguments bind to fields in the order thread, next, state, owner, value, so callers must pass
 * them in that order.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ReferenceUpdaters extends CertificateCleaner {
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;
    public final AtomicReferenceFieldUpdater ownerUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;

    public ReferenceUpdaters(AtomicReferenceFieldUpdater atomicReferenceFieldUpdater, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater2, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater3, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater4, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater5) {
        this.threadUpdater = atomicReferenceFieldUpdater;
        this.nextUpdater = atomicReferenceFieldUpdater2;
        this.stateUpdater = atomicReferenceFieldUpdater3;
        this.ownerUpdater = atomicReferenceFieldUpdater4;
        this.valueUpdater = atomicReferenceFieldUpdater5;
    }

    @Override // unnamed.CertificateCleaner
    public final boolean compareAndSetNode(ParcelConfig parcelConfig, ThreadNode threadNode, ThreadNode threadNode2) {
        // Returns whatever ActionBarLike.compareAndSet reports for a swap of the state field from
        // threadNode to threadNode2.
        return ActionBarLike.compareAndSet(this.stateUpdater, parcelConfig, threadNode, threadNode2);
    }

    @Override // unnamed.CertificateCleaner
    public final void setNext(ThreadNode threadNode, ThreadNode threadNode2) {
        // lazySet makes an ordered write without a full fence, so other threads may see the new
        // link later than an immediate volatile write would be seen.
        this.nextUpdater.lazySet(threadNode, threadNode2);
    }

    @Override // unnamed.CertificateCleaner
    public final void setThread(ThreadNode threadNode, Thread thread) {
        // The thread is also stored with lazySet and so carries the same delayed visibility.
        this.threadUpdater.lazySet(threadNode, thread);
    }

    @Override // unnamed.CertificateCleaner
    public final boolean compareAndSetCommand(ParcelConfig parcelConfig, ExecutorCommand executorCommand, ExecutorCommand executorCommand2) {
        return ActionBarLike.compareAndSet(this.ownerUpdater, parcelConfig, executorCommand, executorCommand2);
    }

    @Override // unnamed.CertificateCleaner
    public final boolean compareAndSetValue(ParcelConfig parcelConfig, Object obj, Object obj2) {
        return ActionBarLike.compareAndSet(this.valueUpdater, parcelConfig, obj, obj2);
    }
}
