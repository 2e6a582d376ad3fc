/*
 * Counts index queries in Micrometer under one metric name, split by a parameter tag.
 */
package eu.bratavex.scholexplorer.api;

import io.micrometer.core.instrument.MeterRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaggedCounter {

    public static final String NAME = "scholix.index.queries";

    @Autowired
    MeterRegistry registry;

    /**
     * The registry gives back the same counter for the same name and tag, so each tag keeps one
     * running count.
     */
    public void increment(String tag) {
        registry.counter(NAME, "parameter", tag).increment();
    }
}
