package com.brirelio.pro.schema;

import com.brirelio.pro.diagnostics.Severity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outcome of validating one XML file against one {@link SepaSchema}: the
 * findings (unmodifiable, possibly empty) and the source name used in the
 * report. A result with zero {@link Severity#ERROR} findings is valid.
 */
public final class SchemaValidationResult {

    private final SepaSchema schema;
    private final String sourceName;
    private final List<SchemaFinding> findings;

    public SchemaValidationResult(SepaSchema schema, String sourceName,
                                  List<SchemaFinding> findings) {
        if (schema == null) {
            throw new IllegalArgumentException("schema is required");
        }
        this.schema = schema;
        this.sourceName = sourceName;
        // Copies the findings, so later changes to the caller's list do not affect the result. A
        // null list becomes an empty one.
        List<SchemaFinding> copy = new ArrayList<SchemaFinding>(
                findings == null ? Collections.<SchemaFinding>emptyList() : findings);
        this.findings = Collections.unmodifiableList(copy);
    }

    public SepaSchema getSchema() {
        return schema;
    }

    public String getSourceName() {
        return sourceName;
    }

    public List<SchemaFinding> getFindings() {
        return findings;
    }

    /** True when no ERROR was found (warnings do not invalidate a file). */
    public boolean isValid() {
        // An empty findings list counts as valid.
        return getErrorCount() == 0;
    }

    public int getErrorCount() {
        // Recounted on every call. The list cannot change, so the answer is always the same.
        int n = 0;
        for (SchemaFinding f : findings) {
            if (f.getSeverity() == Severity.ERROR) {
                n++;
            }
        }
        return n;
    }
}
