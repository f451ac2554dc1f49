package com.brirelio.pro.readiness;

import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The complete Address Readiness result for one file: every per-occurrence
 * finding, the schema the file declares, the XSD validity, and aggregate
 * counts.
 *
 * <p>The category and reason count maps are deterministic — zero for any value
 * no finding used — so callers read them directly without a missing-key
 * guard.</p>
 */
public final class AddressReadinessAnalysis {

    private final String sourceName;
    private final SepaSchema schema;
    private final List<AddressReadinessFinding> findings;
    private final SchemaValidationResult schemaValidation;
    private final MigrationSignificance migrationSignificance;

    /**
     * Every category is present as a key, so get() never returns null for a valid category.
     */
    private final Map<AddressReadinessCategory, Integer> categoryCounts;
    private final Map<AddressReadinessReason, Integer> reasonCounts;

    public AddressReadinessAnalysis(final String sourceName,
                                    final SepaSchema schema,
                                    final List<AddressReadinessFinding> findings,
                                    final SchemaValidationResult schemaValidation,
                                    final MigrationSignificance migrationSignificance) {
        if (schema == null) {
            throw new IllegalArgumentException("schema is required");
        }
        if (schemaValidation == null) {
            throw new IllegalArgumentException("schemaValidation is required");
        }
        if (migrationSignificance == null) {
            throw new IllegalArgumentException("migrationSignificance is required");
        }
        this.sourceName = sourceName;
        this.schema = schema;
        this.schemaValidation = schemaValidation;
        this.migrationSignificance = migrationSignificance;

        // Findings are copied once and both count maps are derived from that copy, so counts
        // always agree with getFindings(); a null list gives zero for every count.
        final List<AddressReadinessFinding> copy =
                new ArrayList<>(findings == null ? Collections.<AddressReadinessFinding>emptyList() : findings);
        this.findings = Collections.unmodifiableList(copy);

        this.categoryCounts = countCategories(this.findings);
        this.reasonCounts = countReasons(this.findings);
    }

    /** The analysed file's name, or {@code null}. */
    public String getSourceName() {
        return sourceName;
    }

    /** The schema the file was validated against. */
    public SepaSchema getSchema() {
        return schema;
    }

    /** All address-bearing party occurrences. Never {@code null}. */
    public List<AddressReadinessFinding> getFindings() {
        return findings;
    }

    public SchemaValidationResult getSchemaValidation() {
        return schemaValidation;
    }

    /** Whether the file passed the core XSD validation. */
    public boolean isXsdValid() {
        return schemaValidation.isValid();
    }

    public MigrationSignificance getMigrationSignificance() {
        return migrationSignificance;
    }

    /** Total address-bearing party occurrences found. */
    public int getTotalAddressOccurrences() {
        return findings.size();
    }

    /**
     * Occurrences whose category requires action — every category except
     * {@link AddressReadinessCategory#STRUCTURED} and
     * {@link AddressReadinessCategory#HYBRID}.
     */
    public int getIssuesRequiringActionCount() {
        // Summed from category counts, so each finding counts once however many reasons it
        // carries.
        int total = 0;
        for (final AddressReadinessCategory category : AddressReadinessCategory.values()) {
            if (category.isRequiringAction()) {
                total += getCategoryCount(category);
            }
        }
        return total;
    }

    /** Per-category finding counts, in category declaration order. Never {@code null}. */
    public Map<AddressReadinessCategory, Integer> getCategoryCounts() {
        return categoryCounts;
    }

    /** The finding count for {@code category}; zero when no finding used it. */
    public int getCategoryCount(final AddressReadinessCategory category) {
        final Integer count = categoryCounts.get(category);
        // The null branch guards only a null argument, since every real category is preset to
        // zero.
        return count == null ? 0 : count;
    }

    /** Per-reason finding counts, in reason declaration order. Never {@code null}. */
    public Map<AddressReadinessReason, Integer> getReasonCounts() {
        return reasonCounts;
    }

    /** The finding count for {@code reason}; zero when no finding used it. */
    public int getReasonCount(final AddressReadinessReason reason) {
        final Integer count = reasonCounts.get(reason);
        return count == null ? 0 : count;
    }

    private static Map<AddressReadinessCategory, Integer> countCategories(
            final List<AddressReadinessFinding> findings) {
        final Map<AddressReadinessCategory, Integer> counts =
                new EnumMap<>(AddressReadinessCategory.class);
        // Presetting zeros lets the increment below unbox counts.get without a null, and gives the
        // no-missing-key map callers rely on.
        for (final AddressReadinessCategory category : AddressReadinessCategory.values()) {
            counts.put(category, 0);
        }
        for (final AddressReadinessFinding finding : findings) {
            final AddressReadinessCategory category = finding.getCategory();
            // Keyed by the finding's single category, so category counts add up to
            // getTotalAddressOccurrences().
            counts.put(category, counts.get(category) + 1);
        }
        return Collections.unmodifiableMap(counts);
    }

    private static Map<AddressReadinessReason, Integer> countReasons(
            final List<AddressReadinessFinding> findings) {
        final Map<AddressReadinessReason, Integer> counts =
                new EnumMap<>(AddressReadinessReason.class);
        for (final AddressReadinessReason reason : AddressReadinessReason.values()) {
            counts.put(reason, 0);
        }
        // One finding may add to several reasons, and some add to none, so reason counts need not
        // sum to the total; two findings missing both town and country give MISSING_TOWN 2 and
        // MISSING_COUNTRY 2.
        for (final AddressReadinessFinding finding : findings) {
            for (final AddressReadinessReason reason : finding.getReasons()) {
                counts.put(reason, counts.get(reason) + 1);
            }
        }
        return Collections.unmodifiableMap(counts);
    }
}
