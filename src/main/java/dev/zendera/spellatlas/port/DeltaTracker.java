package dev.zendera.spellatlas.port;

/**
 * Holds a fixed render partial tick; the {@code runsNormally} flag is ignored.
 */
public record DeltaTracker(float partialTick) {
    /**
     * Returns the stored value whatever the argument.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
