package com.brirelio.pro.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides what should happen when an input file's headers match one or more stored
 * mappings of the same payment kind. Pure logic over the headers read from the file,
 * delegating each compatibility test to {@link MappingCompatibility}.
 *
 * <p>Exactly one compatible mapping can be suggested directly; several compatible
 * mappings are ambiguous, so no single one is returned and none is preferred.
 */
public final class MappingSuggestion {

    /** What the wizard should do after reading the input headers. */
    public enum Outcome {
        /** No stored mapping of the right kind matches. */
        NONE,
        /** Exactly one compatible mapping. */
        ONE_COMPATIBLE,
        /** Several compatible mappings: no default. */
        MULTIPLE_COMPATIBLE
    }

    private final Outcome outcome;
    private final ImportMapping mapping;
    private final int compatibleCount;

    private MappingSuggestion(Outcome outcome, ImportMapping mapping, int compatibleCount) {
        this.outcome = outcome;
        this.mapping = mapping;
        this.compatibleCount = compatibleCount;
    }

    /**
     * @param sameKindMappings Stored mappings already restricted to the chosen payment
     *                         kind ({@code MappingStore#list()} filtered by the kind).
     * @param headers          The input file's headers.
     */
    public static MappingSuggestion evaluate(List<ImportMapping> sameKindMappings, List<String> headers) {
        List<ImportMapping> compatible = new ArrayList<>();
        // A null list or null headers simply yields NONE instead of failing.
        if (sameKindMappings != null && headers != null) {
            for (ImportMapping mapping : sameKindMappings) {
                if (MappingCompatibility.check(mapping, headers).isUsable()) {
                    compatible.add(mapping);
                }
            }
        }
        if (compatible.isEmpty()) {
            return new MappingSuggestion(Outcome.NONE, null, 0);
        }
        if (compatible.size() == 1) {
            // The count is reported even for MULTIPLE_COMPATIBLE, while the mapping is withheld so
            // that the caller cannot pick one silently.
            return new MappingSuggestion(Outcome.ONE_COMPATIBLE, compatible.get(0), 1);
        }
        return new MappingSuggestion(Outcome.MULTIPLE_COMPATIBLE, null, compatible.size());
    }

    public Outcome getOutcome() {
        return outcome;
    }

    /** The single compatible mapping, or {@code null} unless {@link Outcome#ONE_COMPATIBLE}. */
    public ImportMapping getMapping() {
        return mapping;
    }

    /** Number of compatible mappings. */
    public int getCompatibleCount() {
        return compatibleCount;
    }
}
