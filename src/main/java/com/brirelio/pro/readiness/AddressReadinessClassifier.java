package com.brirelio.pro.readiness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Classifies one harvested {@link AddressOccurrence} into a single
 * {@link AddressReadinessCategory} plus its {@link AddressReadinessReason}
 * explanations.
 *
 * <p><strong>What counts as structure.</strong> A <em>structured component</em>
 * is a non-blank {@code StrtNm}, {@code BldgNb}, {@code PstCd}, {@code TwnNm},
 * or {@code Ctry}; {@code AdrLine[]} is <em>free-text</em>, never structure. An
 * address with no structured component and no free line is {@link
 * AddressReadinessCategory#NO_ADDRESS}; an address with free text but no
 * structured component is {@link AddressReadinessCategory#UNSTRUCTURED_ONLY}.</p>
 *
 * <p><strong>Decision rules</strong> (each occurrence gets exactly one category):</p>
 * <ol>
 *   <li>nothing at all → {@code NO_ADDRESS};</li>
 *   <li>no structured component but free text → {@code UNSTRUCTURED_ONLY};</li>
 *   <li>structured but missing town or country, or with an invalid country →
 *       {@code INCOMPLETE_STRUCTURED} (with {@code MISSING_TOWN} /
 *       {@code MISSING_COUNTRY} / {@code INVALID_COUNTRY}).
 *       {@code PstCd} is not treated as required;</li>
 *   <li>structured and complete, but more than two address lines →
 *       {@code EXCESS_ADDRESS_LINES} ({@code TOO_MANY_ADDRESS_LINES});</li>
 *   <li>structured and complete with one or two free lines → {@code HYBRID};</li>
 *   <li>structured and complete with no free lines → {@code STRUCTURED}.</li>
 * </ol>
 *
 * <p>Blank address lines are not counted.</p>
 *
 * <p>The classifier is stateless and thread-safe; the ISO country set is built
 * once.</p>
 */
public final class AddressReadinessClassifier {

    /** ISO 3166-1 alpha-2 country codes; the structured {@code Ctry} must match one. */
    private static final Set<String> ISO_COUNTRIES =
            new HashSet<>(Arrays.asList(Locale.getISOCountries()));

    /** The most free address lines that can be kept while staying {@code HYBRID}. */
    private static final int MAX_HYBRID_ADDRESS_LINES = 2;

    public AddressReadinessClassification classify(final AddressOccurrence occurrence) {
        if (occurrence == null) {
            throw new IllegalArgumentException("occurrence is required");
        }

        // AdrLine is left out on purpose: free text alone never makes an address structured.
        final boolean hasStructured = hasAny(occurrence.getStreet(),
                occurrence.getBuildingNumber(), occurrence.getPostcode(),
                occurrence.getTown(), occurrence.getCountry());
        final int meaningfulLines = countMeaningful(occurrence.getAddressLines());

        // Without structure no completeness reasons are reported; an address with only lines is
        // UNSTRUCTURED_ONLY, not also missing town or country.
        if (!hasStructured) {
            return meaningfulLines == 0
                    ? classification(AddressReadinessCategory.NO_ADDRESS)
                    : classification(AddressReadinessCategory.UNSTRUCTURED_ONLY,
                    AddressReadinessReason.UNSTRUCTURED_ONLY);
        }

        // Completeness is checked before lines are counted, so a structured address missing its
        // town is INCOMPLETE_STRUCTURED even when it also has three lines.
        final List<AddressReadinessReason> completeness =
                completenessReasons(occurrence.getTown(), occurrence.getCountry());
        if (!completeness.isEmpty()) {
            return new AddressReadinessClassification(
                    AddressReadinessCategory.INCOMPLETE_STRUCTURED, completeness);
        }

        if (meaningfulLines == 0) {
            return classification(AddressReadinessCategory.STRUCTURED);
        }
        // With the limit of 2, one or two non-blank lines stay HYBRID; three lines, such as two
        // filled and one blank plus two more, give EXCESS_ADDRESS_LINES only when three or more
        // are non-blank.
        if (meaningfulLines <= MAX_HYBRID_ADDRESS_LINES) {
            return classification(AddressReadinessCategory.HYBRID);
        }
        return classification(AddressReadinessCategory.EXCESS_ADDRESS_LINES,
                AddressReadinessReason.TOO_MANY_ADDRESS_LINES);
    }

    /**
     * Town and a valid ISO country are required; the postal code is not
     * checked here.
     */
    private static List<AddressReadinessReason> completenessReasons(final String town,
                                                                    final String country) {
        final List<AddressReadinessReason> reasons = new ArrayList<>();
        if (isBlank(town)) {
            reasons.add(AddressReadinessReason.MISSING_TOWN);
        }
        // Missing and invalid country are exclusive: a blank country never also reports
        // INVALID_COUNTRY.
        if (isBlank(country)) {
            reasons.add(AddressReadinessReason.MISSING_COUNTRY);
        } else if (!isIsoCountry(country)) {
            reasons.add(AddressReadinessReason.INVALID_COUNTRY);
        }
        return reasons;
    }

    private static AddressReadinessClassification classification(
            final AddressReadinessCategory category, final AddressReadinessReason... reasons) {
        return new AddressReadinessClassification(category, Arrays.asList(reasons));
    }

    private static boolean hasAny(final String... values) {
        for (final String value : values) {
            if (!isBlank(value)) {
                return true;
            }
        }
        return false;
    }

    private static int countMeaningful(final List<String> values) {
        int count = 0;
        // Relies on getAddressLines never being null, which AddressOccurrence guarantees.
        for (final String value : values) {
            if (!isBlank(value)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isIsoCountry(final String country) {
        // Case and surrounding spaces are ignored, so " fr " passes; a three-letter code such as
        // "FRA" fails.
        return ISO_COUNTRIES.contains(country.trim().toUpperCase(Locale.ROOT));
    }

    private static boolean isBlank(final String value) {
        return value == null || value.trim().isEmpty();
    }
}
