// Stand-in for Wynntils' feature manager (another mod, not served): the one instance of each feature,
// made the first time it is asked for.
package com.wynntils.core.consumers.features;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FeatureManager {
    private final Map<Class<?>, Feature> features = new ConcurrentHashMap<>();

    public Feature getFeatureInstance(Class<?> type) {
        return features.computeIfAbsent(type, feature -> {
            try {
                return (Feature) feature.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException failure) {
                throw new IllegalArgumentException("No feature " + feature.getName(), failure);
            }
        });
    }
}
