// Stand-in for the spark profiler's sampler holder (another mod, not served): the one sampler running,
// if any.
package me.lucko.spark.common.sampler;

public class SamplerContainer {
    private volatile Sampler activeSampler;

    public Sampler getActiveSampler() {
        return activeSampler;
    }

    public void setActiveSampler(Sampler sampler) {
        activeSampler = sampler;
    }

    /** Forgets [sampler] if it is still the running one. */
    public synchronized void unsetActiveSampler(Sampler sampler) {
        if (activeSampler == sampler) activeSampler = null;
    }
}
