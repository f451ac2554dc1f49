/*
 * Maps one typed party identification entry to the Pty/Id arm it becomes in the target, or to a
 * blocking outcome. classify blocks entries that lack a scheme or value, then dispatches on the
 * party kind. Organisations accept BIC-style schemes, Othr, PrtryId and the organisation table;
 * persons accept Othr and the person table; any other scheme blocks. The two static tables
 * translate typed scheme names into external codes.
 */
package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.model.MigrationIdEntry;
import com.brirelio.pro.migration.model.MigrationPartyIdentification;

import java.util.HashMap;
import java.util.Map;

/**
 * Decides how a typed identification becomes a {@code Pty/Id} choice arm, or
 * whether it must block.
 *
 * <p>Normalized means the entry resolves to an ISO external code (keeping its
 * issuer) or to a code-less proprietary value.</p>
 */
final class IdentifierArmMapping {

    /**
     * Immutable outcome of classification: anyBic is filled for a BIC, the othr fields for an Othr
     * arm, and neither for a block.
     */
    static final class Arm {

        /** True: the entry must block. */
        final boolean blocking;

        /** True: normalized, informational. */
        final boolean normalized;
        final String anyBic;
        final String othrId;
        final String othrSchemeCode;
        final String othrSchemeProprietary;
        final String othrIssuer;
        /**
         * The source scheme name, or AnyBIC for BIC outcomes; it is null on a block caused by a
         * missing scheme.
         */
        final String schemeLabel;

        private Arm(boolean blocking, boolean normalized, String anyBic, String othrId,
                String othrSchemeCode, String othrSchemeProprietary, String othrIssuer,
                String schemeLabel) {
            this.blocking = blocking;
            this.normalized = normalized;
            this.anyBic = anyBic;
            this.othrId = othrId;
            this.othrSchemeCode = othrSchemeCode;
            this.othrSchemeProprietary = othrSchemeProprietary;
            this.othrIssuer = othrIssuer;
            this.schemeLabel = schemeLabel;
        }

        static Arm blocking(String schemeLabel) {
            return new Arm(true, false, null, null, null, null, null, schemeLabel);
        }

        /**
         * Not marked normalized; the value goes into AnyBIC as given.
         */
        static Arm bic(String value) {
            return new Arm(false, false, value, null, null, null, null, "AnyBIC");
        }

        static Arm othr(boolean normalized, String id, String schemeCode,
                String schemeProprietary, String issuer, String schemeLabel) {
            return new Arm(false, normalized, null, id, schemeCode, schemeProprietary,
                    issuer, schemeLabel);
        }
    }

    /** Natural-person identifier types mapping to an ISO external code. */
    private static final Map<String, String> PERSON_SCHEME_CODES = new HashMap<>();

    /** Organisation identifier types mapping to an ISO external code. */
    private static final Map<String, String> ORG_SCHEME_CODES = new HashMap<>();

    static {
        // The tables are filled once when the class loads and are only read afterwards; TaxIdNb
        // appears in both with the same code.
        PERSON_SCHEME_CODES.put("DrvrsLicNb", "DRLC");
        PERSON_SCHEME_CODES.put("CstmrNb", "CUST");
        PERSON_SCHEME_CODES.put("SclSctyNb", "SOSE");
        PERSON_SCHEME_CODES.put("AlnRegnNb", "ARNU");
        PERSON_SCHEME_CODES.put("PsptNb", "CCPT");
        PERSON_SCHEME_CODES.put("TaxIdNb", "TXID");
        PERSON_SCHEME_CODES.put("IdntyCardNb", "NIDN");
        PERSON_SCHEME_CODES.put("MplyrIdNb", "EMPL");
        ORG_SCHEME_CODES.put("TaxIdNb", "TXID");
        ORG_SCHEME_CODES.put("DUNS", "DUNS");
    }

    private IdentifierArmMapping() {
    }

    static Arm classify(MigrationPartyIdentification.Kind kind, MigrationIdEntry entry) {
        String scheme = entry.getScheme();
        String value = entry.getValue();
        // Checked before the kind, so a missing or blank value blocks for either kind; a non-blank
        // value is passed on untrimmed.
        if (scheme == null || value == null || value.trim().isEmpty()) {
            return Arm.blocking(scheme);
        }
        // Any other kind, including null, takes the person path.
        if (kind == MigrationPartyIdentification.Kind.ORGANISATION) {
            return classifyOrganisation(scheme, entry);
        }
        return classifyPerson(scheme, entry);
    }

    private static Arm classifyOrganisation(String scheme, MigrationIdEntry entry) {
        // BIC-type schemes map to the AnyBIC arm.
        if ("BIC".equals(scheme) || "BICOrBEI".equals(scheme) || "AnyBIC".equals(scheme)) {
            return Arm.bic(entry.getValue());
        }
        if ("Othr".equals(scheme)) {
            // The entry's own scheme code and proprietary value pass through unchanged, so this
            // arm is not marked normalized.
            return Arm.othr(false, entry.getValue(), entry.getSchemeCode(),
                    entry.getSchemeProprietary(), entry.getIssuer(), scheme);
        }
        if ("PrtryId".equals(scheme)) {
            // Code-less by definition.
            return Arm.othr(true, entry.getValue(), null, null, entry.getIssuer(), scheme);
        }
        // Example: an organisation entry with scheme DUNS and value 123 gives an Othr arm with id
        // 123, scheme code DUNS and normalized true.
        String code = ORG_SCHEME_CODES.get(scheme);
        if (code != null) {
            return Arm.othr(true, entry.getValue(), code, null, entry.getIssuer(), scheme);
        }
        return Arm.blocking(scheme);
    }

    private static Arm classifyPerson(String scheme, MigrationIdEntry entry) {
        // There is no BIC or PrtryId branch here, so those schemes block for a natural person.
        if ("Othr".equals(scheme)) {
            return Arm.othr(false, entry.getValue(), entry.getSchemeCode(),
                    entry.getSchemeProprietary(), entry.getIssuer(), scheme);
        }
        // Example: TaxIdNb becomes Othr with scheme code TXID, while DUNS, which is only in the
        // organisation table, blocks here.
        String code = PERSON_SCHEME_CODES.get(scheme);
        if (code != null) {
            return Arm.othr(true, entry.getValue(), code, null, entry.getIssuer(), scheme);
        }
        return Arm.blocking(scheme);
    }
}
