package com.brirelio.pro.mapping;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Immutable snapshot of a saved column mapping.
 *
 * <p>It records which canonical field comes from which source column.</p>
 */
public final class ImportMapping {

    private final String id;
    private final String name;
    private final PaymentKind kind;
    private final Map<String, String> columns;
    private final long createdAt;
    private final long updatedAt;

    /**
     * The name may be null here; a missing name is reported by
     * MappingCompatibility.definitionProblems instead.
     */
    public ImportMapping(String id, String name, PaymentKind kind, Map<String, String> columns,
                         long createdAt, long updatedAt) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("The mapping id is mandatory");
        }
        if (kind == null) {
            throw new IllegalArgumentException("The payment kind is mandatory");
        }
        if (columns == null) {
            throw new IllegalArgumentException("The mapping columns are mandatory");
        }
        this.id = id;
        this.name = name;
        this.kind = kind;
        // Copied into a LinkedHashMap, which keeps the caller's order and ignores later changes to
        // the caller's map.
        this.columns = Collections.unmodifiableMap(new LinkedHashMap<>(columns));
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    /** Creates a brand-new mapping with a fresh identity. */
    public static ImportMapping create(String name, PaymentKind kind, Map<String, String> columns) {
        // A new mapping starts with equal created and updated times.
        long now = System.currentTimeMillis();
        return new ImportMapping(UUID.randomUUID().toString(), name, kind, columns, now, now);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public PaymentKind getKind() {
        return kind;
    }

    /**
     * Target field id (see {@link TargetField#getId()}) → source column header. Only the
     * fields the mapping places appear here.
     */
    public Map<String, String> getColumns() {
        return columns;
    }

    /** Source column header for a target field, or {@code null} when the mapping leaves it out. */
    public String sourceHeaderFor(String targetFieldId) {
        // Returns null both when the field is absent and when it is mapped to a null header.
        return columns.get(targetFieldId);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public String toString() {
        return "ImportMapping[" + name + ", " + kind + ", " + columns.size() + " columns]";
    }
}
