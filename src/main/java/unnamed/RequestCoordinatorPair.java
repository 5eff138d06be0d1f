/*
 * Keeps a state code for each of its two requests under the shared lock. Success, failure and
 * permission checks are forwarded to the optional parent, which sees this pair as the request.
 * Only the full request may set an image or report a status change. The thumbnail may report
 * completion only while the full request has not failed. Both states start at 3, which isCleared
 * reads as cleared.
 */
package unnamed;

/**
 * Coordinates a full request and a thumbnail request that are started together. Once the full
 * request reaches state 4, a thumbnail request that has not finished yet is cleared.
 */
public final class RequestCoordinatorPair implements RequestCoordinator, Request {
    public final Object lock;
    public final RequestCoordinator parentCoordinator;
    /**
     * State codes as this class uses them: 1 set by pause and read by isRunning, 2 set by begin, 3
     * cleared, 4 failed, 5 succeeded.
     */
    public int fullState = 3;
    public int thumbState = 3;
    /**
     * True only while pause() runs, and clear() also resets it.
     */
    public boolean beginning;
    /**
     * Most methods use both requests without null checks, so both must be assigned before begin,
     * clear, pause or isAnyResourceSet run.
     */
    public volatile SingleRequest fullRequest;
    public volatile Request thumbRequest;

    public RequestCoordinatorPair(Object lock, RequestCoordinator parentCoordinator) {
        this.lock = lock;
        this.parentCoordinator = parentCoordinator;
    }

    @Override
    public final boolean isAnyResourceSet() {
        synchronized (this.lock) {
            return this.thumbRequest.isAnyResourceSet() || this.fullRequest.isAnyResourceSet();
        }
    }

    /**
     * Compares without taking the lock. The thumbnail pair is compared only when the full pair
     * matches, and any other Request type is never equivalent.
     */
    @Override
    public final boolean isEquivalentTo(Request other) {
        if (other instanceof RequestCoordinatorPair) {
            RequestCoordinatorPair otherCoordinator = (RequestCoordinatorPair) other;
            boolean fullEquals;
            if (fullRequest == null) {
                fullEquals = otherCoordinator.fullRequest == null;
            } else {
                fullEquals = fullRequest.isEquivalentTo(otherCoordinator.fullRequest);
            }
            boolean thumbEquals;
            if (!fullEquals) {
                thumbEquals = false;
            } else if (thumbRequest == null) {
                thumbEquals = otherCoordinator.thumbRequest == null;
            } else {
                thumbEquals = thumbRequest.isEquivalentTo(otherCoordinator.thumbRequest);
            }
            return fullEquals && thumbEquals;
        }
        return false;
    }

    @Override
    public final boolean canSetImage(Request r) {
        synchronized (this.lock) {
            boolean parentAllows = this.parentCoordinator == null || this.parentCoordinator.canSetImage(this);
            // An image is also refused while the full request is in state 2, the state begin sets.
            return parentAllows && r.equals(this.fullRequest) && this.fullState != 2;
        }
    }

    @Override
    public final void clear() {
        synchronized (this.lock) {
            this.beginning = false;
            this.fullState = 3;
            this.thumbState = 3;
            // States are reset before the children are cleared, so a callback from a child during
            // clear already sees this pair as cleared.
            this.thumbRequest.clear();
            this.fullRequest.clear();
        }
    }

    @Override
    public final boolean canNotifyStatusChanged(Request r) {
        synchronized (this.lock) {
            boolean parentAllows = this.parentCoordinator == null
                    || this.parentCoordinator.canNotifyStatusChanged(this);
            // A status change may be reported only while neither request has a resource set.
            // isAnyResourceSet takes the same lock again, which Java monitors allow on one thread.
            return parentAllows && r.equals(this.fullRequest)
                    && !this.isAnyResourceSet();
        }
    }

    @Override
    public final void onRequestSuccess(Request r) {
        synchronized (this.lock) {
            // Any request other than the full one is treated as the thumbnail, and only the full
            // request's success is passed up to the parent.
            if (r.equals(this.fullRequest)) {
                this.fullState = 5;
                if (this.parentCoordinator != null) {
                    this.parentCoordinator.onRequestSuccess(this);
                }
            } else {
                this.thumbState = 5;
            }
        }
    }

    @Override
    public final boolean canNotifyCompleted(Request r) {
        synchronized (this.lock) {
            boolean parentAllows = this.parentCoordinator == null
                    || this.parentCoordinator.canNotifyCompleted(this);
            return parentAllows && (r.equals(this.fullRequest) || this.fullState != 4);
        }
    }

    @Override
    public final void onRequestFailed(Request r) {
        synchronized (this.lock) {
            // A thumbnail failure only records state 4 and is never reported to the parent.
            if (r.equals(this.thumbRequest)) {
                this.thumbState = 4;
                return;
            }
            this.fullState = 4;
            if (this.parentCoordinator != null) {
                this.parentCoordinator.onRequestFailed(this);
            }
            if (!StringFormat2.isComplete(this.thumbState)) {
                this.thumbRequest.clear();
            }
        }
    }

    @Override
    public final RequestCoordinator getRoot() {
        synchronized (this.lock) {
            return this.parentCoordinator != null ? this.parentCoordinator.getRoot() : this;
        }
    }

    @Override
    public final boolean isCleared() {
        synchronized (this.lock) {
            return this.fullState == 3;
        }
    }

    @Override
    public final void begin() {
        synchronized (this.lock) {
            // The thumbnail begins before the full request. A request whose state
            // StringFormat2.isComplete accepts keeps that state and is not begun again.
            if (!StringFormat2.isComplete(this.thumbState)) {
                this.thumbState = 2;
                this.thumbRequest.begin();
            }
            if (!StringFormat2.isComplete(this.fullState)) {
                this.fullState = 2;
                this.fullRequest.begin();
            }
        }
    }

    @Override
    public final boolean isRunning() {
        synchronized (this.lock) {
            return this.fullState == 1;
        }
    }

    @Override
    public final void pause() {
        synchronized (this.lock) {
            this.beginning = true;
            try {
                // The thumbnail is paused unless the full request has failed or it is already in
                // state 1. The full request is paused unless it is already in state 1.
                if (this.fullState != 4 && this.thumbState != 1) {
                    this.thumbState = 1;
                    this.thumbRequest.pause();
                }
                if (this.beginning && this.fullState != 1) {
                    this.fullState = 1;
                    this.fullRequest.pause();
                }
            } finally {
                // The flag is reset in finally, so it is cleared even if a child's pause throws.
                this.beginning = false;
            }
        }
    }

    @Override
    public final boolean isFailed() {
        synchronized (this.lock) {
            return this.fullState == 4;
        }
    }
}
