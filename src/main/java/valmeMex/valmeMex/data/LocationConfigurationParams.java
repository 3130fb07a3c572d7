/*
 * Immutable settings for a location request: the update interval and fastest interval in
 * milliseconds, and a priority number that LocationManager maps to a provider and quality.
 */
package valmeMex.valmeMex.data;

public class LocationConfigurationParams {

    private final long interval;

    private final long fastestInterval;

    private final int priority;

    public LocationConfigurationParams(long interval, long fastestInterval, int priority) {
        this.interval = interval;
        this.fastestInterval = fastestInterval;
        this.priority = priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public int getPriority() {
        return priority;
    }
}
