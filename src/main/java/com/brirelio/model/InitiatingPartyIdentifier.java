package com.brirelio.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The initiating party's own identifier (pain.001 {@code InitgPty/Id}) together with,
 * optionally, the scheme that identifies it and the party that issued the identifier.
 *
 * <p>The scheme is either an {@link #getSchemeCode() ISO scheme code} or a
 * {@link #getSchemeProprietary() proprietary name}, never both.
 *
 * <p><b>SIREN / SIRET.</b> A SIRET (14 digits) is written with scheme code {@code SRET} and a
 * SIREN (9 digits) with {@code SREN}, the number itself going in {@code id}. When one of those
 * codes is used, {@link #problems()} checks that the identifier has the matching digit count.
 *
 * <p><b>pain.001.001.02 limitation.</b> pain.001.001.02 can carry the identifier but not its
 * scheme name; {@link #SCHEME_NOT_IN_PAIN_001_02} explains this to the user.
 */
public final class InitiatingPartyIdentifier {

    /** A pain.001 {@code Max35Text} value. */
    public static final int MAX_TEXT_LENGTH = 35;

    /**
     * Upper-case letters and digits only, 1 to 4 of them; codes from of() are already upper-cased,
     * so a lower-case entry such as "sret" still matches.
     */
    private static final String SCHEME_CODE_PATTERN = "^[A-Z0-9]{1,4}$";

    private static final String SIRET_SCHEME_CODE = "SRET";

    private static final String SIREN_SCHEME_CODE = "SREN";

    /** Explains why a pain.001.001.02 file can not carry the initiator's scheme. */
    public static final String SCHEME_NOT_IN_PAIN_001_02 = "pain.001.001.02 cannot carry the initiating party identifier scheme name, so it is left out of this file "
            + "(the identifier itself is kept). Choose pain.001.001.03 or .09 if your bank needs the scheme.";

    private final String id;

    private final String schemeCode;

    private final String schemeProprietary;

    private final String issuer;

    /**
     * Private so every instance goes through of(), which trims blanks to null and upper-cases the
     * scheme code.
     */
    private InitiatingPartyIdentifier(String id, String schemeCode, String schemeProprietary, String issuer) {
        this.id = id;
        this.schemeCode = schemeCode;
        this.schemeProprietary = schemeProprietary;
        this.issuer = issuer;
    }

    /**
     * Builds the identifier, trimming blank fields to {@code null}. Returns {@code null} when
     * every field is blank, which means "no initiating party identifier".
     */
    public static InitiatingPartyIdentifier of(String id, String schemeCode, String schemeProprietary, String issuer) {
        String cleanId = trimToNull(id);
        String cleanCode = trimToNull(schemeCode);
        String cleanProprietary = trimToNull(schemeProprietary);
        String cleanIssuer = trimToNull(issuer);
        // All-blank input yields null rather than an empty identifier, so callers must null-check
        // the result.
        if (cleanId == null && cleanCode == null && cleanProprietary == null && cleanIssuer == null) {
            return null;
        }
        // Upper-cased with Locale.ROOT so the SRET/SREN comparisons in problems() do not depend on
        // the default locale.
        return new InitiatingPartyIdentifier(cleanId, cleanCode == null ? null : cleanCode.toUpperCase(Locale.ROOT),
                cleanProprietary, cleanIssuer);
    }

    /** A bare identifier with no scheme and no issuer. Convenience for the common case. */
    public static InitiatingPartyIdentifier ofId(String id) {
        return of(id, null, null, null);
    }

    public String getId() {
        return id;
    }

    /** The ISO external scheme code (e.g. {@code SRET}), or {@code null}. */
    public String getSchemeCode() {
        return schemeCode;
    }

    /** The proprietary scheme name, or {@code null}. Mutually exclusive with {@link #getSchemeCode()}. */
    public String getSchemeProprietary() {
        return schemeProprietary;
    }

    /** Who issued the identifier, or {@code null}. */
    public String getIssuer() {
        return issuer;
    }

    /** Whether a scheme (ISO code or proprietary name) is present. */
    public boolean hasScheme() {
        return schemeCode != null || schemeProprietary != null;
    }

    /**
     * The structural validity problems of this identifier.
     */
    public List<String> problems() {
        // Collects every problem rather than stopping at the first, so the user sees all of them
        // at once. An empty list means the identifier is structurally valid.
        List<String> problems = new ArrayList<>();
        // A null id can only happen when a scheme or issuer was given, since of() returns null
        // when every field is blank.
        if (id == null) {
            problems.add("The initiating party identifier is required when a scheme or issuer is provided.");
        } else if (id.length() > MAX_TEXT_LENGTH) {
            problems.add("The initiating party identifier must be at most " + MAX_TEXT_LENGTH + " characters.");
        }
        // of() accepts both a code and a proprietary name; the exclusivity is only enforced here.
        if (schemeCode != null && schemeProprietary != null) {
            problems.add("Use either an ISO scheme code or a proprietary scheme name for the initiating party identifier, not both.");
        }
        if (schemeCode != null && !schemeCode.matches(SCHEME_CODE_PATTERN)) {
            problems.add("The initiating party scheme code must be 1 to 4 letters or digits (e.g. BANK, CUST, TXID).");
        }
        if (schemeProprietary != null && schemeProprietary.length() > MAX_TEXT_LENGTH) {
            problems.add("The initiating party scheme name must be at most " + MAX_TEXT_LENGTH + " characters.");
        }
        if (issuer != null && issuer.length() > MAX_TEXT_LENGTH) {
            problems.add("The initiating party identifier issuer must be at most " + MAX_TEXT_LENGTH + " characters.");
        }
        // Example: code "sret" with id "12345678901234" passes, while "123 456 789" with SREN
        // fails because spaces are not stripped inside the value.
        if (id != null && SIRET_SCHEME_CODE.equals(schemeCode) && !id.matches("^[0-9]{14}$")) {
            problems.add("A SIRET (scheme code SRET) must be exactly 14 digits.");
        }
        if (id != null && SIREN_SCHEME_CODE.equals(schemeCode) && !id.matches("^[0-9]{9}$")) {
            problems.add("A SIREN (scheme code SREN) must be exactly 9 digits.");
        }
        // Unmodifiable so callers cannot add to or clear the reported problems.
        return Collections.unmodifiableList(problems);
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InitiatingPartyIdentifier)) {
            return false;
        }
        InitiatingPartyIdentifier that = (InitiatingPartyIdentifier) other;
        return equal(id, that.id) && equal(schemeCode, that.schemeCode)
                && equal(schemeProprietary, that.schemeProprietary) && equal(issuer, that.issuer);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal identifiers hash alike.
        return Arrays.hashCode(new Object[] { id, schemeCode, schemeProprietary, issuer });
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "InitiatingPartyIdentifier{id=" + id + ", schemeCode=" + schemeCode + ", schemeProprietary="
                + schemeProprietary + ", issuer=" + issuer + "}";
    }

}
