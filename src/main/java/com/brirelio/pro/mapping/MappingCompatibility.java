package com.brirelio.pro.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates a {@link ImportMapping} on its own ({@link #definitionProblems}) and against the
 * header row of a real file ({@link #check}).
 */
public final class MappingCompatibility {

    private MappingCompatibility() {
        // Static utility
    }

    /**
     * Structural problems that would make the mapping unusable regardless of any file: a missing
     * name, unknown target ids, one source column feeding two fields, or a blank selection for a
     * required or included field.
     */
    public static List<String> definitionProblems(ImportMapping mapping) {
        List<String> problems = new ArrayList<>();
        // Every problem is collected instead of stopping at the first, so the user sees all of
        // them at once.
        if (mapping.getName() == null || mapping.getName().trim().isEmpty()) {
            problems.add("The mapping needs a name.");
        }

        Map<String, String> sourceOwners = new HashMap<>();
        for (Map.Entry<String, String> entry : mapping.getColumns().entrySet()) {
            String targetId = entry.getKey();
            String sourceHeader = entry.getValue();
            TargetField target = MappingTargets.byId(mapping.getKind(), targetId);
            if (target == null) {
                problems.add("\"" + targetId + "\" is not a known "
                        + mapping.getKind().getDisplayLabel().toLowerCase() + " field.");
                // Unknown ids are skipped further, since they have no label or kind to check
                // against.
                continue;
            }
            if (sourceHeader == null || sourceHeader.trim().isEmpty()) {
                problems.add("No source column is selected for \"" + target.getDisplayLabel() + "\".");
                continue;
            }
            String normalized = SourceHeaders.normalize(sourceHeader);
            // put returns the field that already claimed this normalized header, which is how the
            // clash is detected.
            String otherTarget = sourceOwners.put(normalized, target.getDisplayLabel());
            if (otherTarget != null) {
                problems.add("The source column \"" + sourceHeader.trim()
                        + "\" is mapped to both \"" + otherTarget + "\" and \""
                        + target.getDisplayLabel() + "\". Each source column can feed only one field.");
            }
        }

        // A required field mapped to a blank header is reported here as well as by the
        // blank-selection message above.
        for (TargetField required : MappingTargets.requiredFor(mapping.getKind())) {
            String sourceHeader = mapping.sourceHeaderFor(required.getId());
            if (sourceHeader == null || sourceHeader.trim().isEmpty()) {
                problems.add("The required field \"" + required.getDisplayLabel()
                        + "\" has no source column mapped.");
            }
        }
        return problems;
    }

    /**
     * Checks the headers against the <em>standard</em> (canonical, no-mapping) header row of this
     * kind, derived from {@link MappingTargets}.
     */
    public static Result checkStandardColumns(PaymentKind kind, List<String> actualHeaders) {
        // Maps every field of the kind onto its own canonical header; the zero timestamps carry no
        // meaning.
        Map<String, String> identity = new LinkedHashMap<>();
        for (TargetField target : MappingTargets.forKind(kind)) {
            identity.put(target.getId(), target.getCanonicalHeader());
        }
        ImportMapping standard = new ImportMapping("__standard_columns__", "Standard columns", kind,
                identity, 0L, 0L);
        return check(standard, actualHeaders);
    }

    /**
     * Diffs the recorded column matches against the headers actually present in the file.
     *
     * <p>Missing and renamed source columns are indistinguishable here — both are "the mapped
     * header is not in the file".</p>
     */
    public static Result check(ImportMapping mapping, List<String> actualHeaders) {
        // Duplicates are taken from the raw headers as the file gives them.
        List<String> duplicateColumns = SourceHeaders.duplicateHeaders(actualHeaders);

        Set<String> present = new HashSet<>();
        for (String header : actualHeaders) {
            present.add(SourceHeaders.normalize(header));
        }

        List<String> missingRequired = new ArrayList<>();
        List<String> missingOptional = new ArrayList<>();
        Set<String> mappedNormalized = new HashSet<>();
        for (TargetField target : MappingTargets.forKind(mapping.getKind())) {
            String sourceHeader = mapping.sourceHeaderFor(target.getId());
            // Fields the mapping leaves out are never reported as missing.
            if (sourceHeader == null || sourceHeader.trim().isEmpty()) {
                continue;
            }
            // Fields mapped to a header that is absent still count as mapped, so they never appear
            // as unmapped.
            mappedNormalized.add(SourceHeaders.normalize(sourceHeader));
            if (!present.contains(SourceHeaders.normalize(sourceHeader))) {
                if (target.isRequired()) {
                    missingRequired.add(sourceHeader.trim());
                } else {
                    missingOptional.add(sourceHeader.trim());
                }
            }
        }

        // Non-blank columns the file carries that the mapping leaves out.
        List<String> unmapped = new ArrayList<>();
        for (String header : actualHeaders) {
            String normalized = SourceHeaders.normalize(header);
            // Blank header cells are not listed as unmapped.
            if (!normalized.isEmpty() && !mappedNormalized.contains(normalized)) {
                unmapped.add(header.trim());
            }
        }
        return new Result(missingRequired, missingOptional, unmapped, duplicateColumns);
    }

    /** Outcome of {@link #check(ImportMapping, List)}. */
    public static final class Result {

        private final List<String> missingRequiredColumns;
        private final List<String> missingOptionalColumns;
        private final List<String> unmappedColumns;
        private final List<String> duplicateColumns;

        Result(List<String> missingRequiredColumns, List<String> missingOptionalColumns,
               List<String> unmappedColumns, List<String> duplicateColumns) {
            this.missingRequiredColumns = missingRequiredColumns;
            this.missingOptionalColumns = missingOptionalColumns;
            this.unmappedColumns = unmappedColumns;
            this.duplicateColumns = duplicateColumns;
        }

        /** Mapped source columns of required fields that are absent from the file. */
        public List<String> getMissingRequiredColumns() {
            return missingRequiredColumns;
        }

        /** Mapped source columns of optional fields that are absent from the file. */
        public List<String> getMissingOptionalColumns() {
            return missingOptionalColumns;
        }

        /** File columns the mapping does not place on any field. */
        public List<String> getUnmappedColumns() {
            return unmappedColumns;
        }

        /** Header names that appear more than once in the file. */
        public List<String> getDuplicateColumns() {
            return duplicateColumns;
        }

        /** True when no required column is missing and no header is duplicated. */
        public boolean isUsable() {
            // Missing optional columns and unmapped columns never block use.
            return missingRequiredColumns.isEmpty() && duplicateColumns.isEmpty();
        }

        /** One line per problem category, naming the mapping where relevant. */
        public String describeProblems(String mappingName) {
            StringBuilder sb = new StringBuilder();
            // Returns an empty string when nothing blocks use, with duplicates listed before
            // missing required columns.
            if (!duplicateColumns.isEmpty()) {
                sb.append("The input file contains duplicate column headers: ")
                        .append(join(duplicateColumns))
                        .append(". Each column header must be unique so values can be mapped unambiguously.");
            }
            if (!missingRequiredColumns.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append("The input file does not contain the following columns required by the mapping \"")
                        .append(mappingName).append("\": ")
                        .append(join(missingRequiredColumns))
                        .append(". Update the mapping or check that the correct file was selected.");
            }
            return sb.toString();
        }

        private static String join(List<String> values) {
            StringBuilder sb = new StringBuilder();
            for (String value : values) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append('"').append(value).append('"');
            }
            return sb.toString();
        }
    }
}
