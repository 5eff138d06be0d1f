/*
 * Answers position, speed and signal queries from either a standalone clock or a single clock
 * taken from an enabled renderer. The useStandaloneClock flag picks the source for position and
 * signal reads. getSpeed prefers the renderer clock as soon as one is registered. enableRenderer
 * must register a renderer clock before any non-standalone read, because those reads null-check
 * the renderer clock and throw without it. setSpeed keeps the two clocks at the same speed.
 */
package unnamed;

public final class ClockSource implements ClockProvider {

    public final Player2 player;

    public final StandaloneClock standaloneClock;

    public boolean running;

    /**
     * Starts true, so position and signal queries go to the standalone clock until this flag is
     * cleared.
     */
    public boolean useStandaloneClock = true;

    /**
     * Set once by enableRenderer from the renderer's clock and null until then; any non-null value
     * makes getSpeed and setSpeed work through it.
     */
    public ClockProvider rendererClock;

    public RendererBase clockRenderer;

    public ClockSource(Player2 player2) {
        this.player = player2;
        StandaloneClock clock = new StandaloneClock();
        // The standalone clock starts at the default speed, so getSpeed has a value before any
        // renderer clock exists.
        clock.speed = PlaybackSpeed.DEFAULT;
        this.standaloneClock = clock;
    }

    @Override // unnamed.ClockProvider
    public final boolean isSignalled() {
        // While the standalone clock is active, the signal is always reported as false.
        if (this.useStandaloneClock) {
            return false;
        }
        ClockProvider clockProvider = this.rendererClock;
        // getClass serves only as a null check: it throws NullPointerException if no renderer
        // clock was registered.
        clockProvider.getClass();
        return clockProvider.isSignalled();
    }

    public final void enableRenderer(RendererBase rendererBase) {
        ClockProvider clockProvider;
        try {
            ClockProvider clock = rendererBase.getClock();
            // A renderer with no clock, or one handing back the clock already registered, changes
            // nothing; a second, different clock is rejected below.
            if (clock != null && clock != (clockProvider = this.rendererClock)) {
                if (clockProvider == null) {
                    this.rendererClock = clock;
                    this.clockRenderer = rendererBase;
                    // The new renderer clock takes the standalone clock's current speed, so the
                    // speed stays the same when the source switches.
                    PlaybackSpeed playbackSpeed = (PlaybackSpeed) this.standaloneClock.speed;
                    ClockProvider clockProvider2 = this.rendererClock;
                    clockProvider2.getClass();
                    RendererClock clockImpl = (RendererClock) clockProvider2;
                    clockImpl.setSpeed(playbackSpeed);
                    return;
                }
                IllegalStateException illegalStateException = new IllegalStateException("Multiple renderer media clocks enabled.");
                // The state error is wrapped in a RendererException, which leaves the method
                // through the catch below.
                throw new RendererException(2, illegalStateException, 1000);
            }
        } catch (Throwable th) {
            // Any throwable, including the checked RendererException, propagates unchanged through
            // rethrow.
            throw rethrow(th);
        }
    }

    @Override // unnamed.ClockProvider
    public final PlaybackSpeed getSpeed() {
        ClockProvider clockProvider = this.rendererClock;
        return clockProvider != null ? clockProvider.getSpeed() : (PlaybackSpeed) this.standaloneClock.speed;
    }

    @Override // unnamed.ClockProvider
    public final void setSpeed(PlaybackSpeed playbackSpeed) {
        ClockProvider clockProvider = this.rendererClock;
        if (clockProvider != null) {
            clockProvider.setSpeed(playbackSpeed);
            // The standalone clock copies the speed the renderer clock reports back rather than
            // the requested one, so both clocks hold the same value.
            playbackSpeed = this.rendererClock.getSpeed();
        }
        this.standaloneClock.setSpeed(playbackSpeed);
    }

    @Override // unnamed.ClockProvider
    public final long getPosition() {
        if (this.useStandaloneClock) {
            return this.standaloneClock.getPosition();
        }
        ClockProvider clockProvider = this.rendererClock;
        clockProvider.getClass();
        return clockProvider.getPosition();
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
