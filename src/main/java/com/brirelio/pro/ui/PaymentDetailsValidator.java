package com.brirelio.pro.ui;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.view.DebtorPanel;
import com.brirelio.view.InitiatingPartyPanel;

import java.math.BigInteger;

/**
 * On-demand validation of the payment builder's mandatory party fields (debtor, initiating party,
 * direct-debit creditor). Each {@code validateX} sets/clears the respective field's error and returns
 * {@code true} when the party is acceptably complete.
 */
public final class PaymentDetailsValidator {

    /**
     * Checks only the shape: country letters, two check digits, then 11–30 alphanumerics, so 15 to
     * 34 characters in all. Checksum is tested separately.
     */
    private static final String IBAN_FORMAT_PATTERN = "^[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}$";
    // BIC: 4 bank letters + country (2 letters) + location (2 chars) + optional 3-char branch.
    // The location's first char cannot be 0 or 1; its second cannot be the letter O.
    private static final String BIC_PATTERN = "^[A-Z]{4}[A-Z]{2}[A-Z2-9][A-NP-Z0-9]([A-Z0-9]{3})?$";
    private static final String COUNTRY_PATTERN = "^[A-Z]{2}$";
    // SEPA Creditor Identifier (ICS): 2-letter country, 2 check digits, 3-char business code, 1-28 NBAN.
    private static final String CREDITOR_ID_PATTERN = "^[A-Z]{2}[0-9]{2}[A-Z0-9]{3}[A-Z0-9]{1,28}$";

    private PaymentDetailsValidator() {
        // Utility class — not instantiable.
    }

    // ── Validation — debtor ──────────────────────────────────────────────────
    public static boolean validateDebtor(DebtorPanel debtor, InitiatingPartyPanel initiatingParty) {
        // Every check runs even after one fails, so all field errors are shown at once instead of
        // only the first.
        boolean valid = true;

        // Name
        if (isBlank(debtor.getName())) {
            debtor.setNameError("The debtor's name is mandatory");
            valid = false;
        } else {
            debtor.clearNameError();
        }

        // IBAN — format + MOD 97
        String iban = normalizeIban(debtor.getIban());
        if (isBlank(iban)) {
            debtor.setIbanError("The IBAN for the debtor is mandatory");
            valid = false;
        } else if (!iban.matches(IBAN_FORMAT_PATTERN)) {
            debtor.setIbanError("IBAN format is invalid (e.g. FR7630006000011234567890189)");
            valid = false;
        } else if (!ibanMod97(iban)) {
            debtor.setIbanError("IBAN checksum is invalid (MOD 97 failed)");
            valid = false;
        } else {
            debtor.clearIbanError();
        }

        // BIC — format
        String bic = normalizeBic(debtor.getBic());
        if (isBlank(bic)) {
            debtor.setBicError("The BIC for the debtor is mandatory");
            valid = false;
        } else if (!bic.matches(BIC_PATTERN)) {
            debtor.setBicError("BIC format is invalid (e.g. BNPAFRPP or BNPAFRPPXXX)");
            valid = false;
        } else {
            debtor.clearBicError();
        }

        // Address — optional, but a provided address needs a town and a 2-letter ISO country code.
        valid &= validateAddress(debtor);

        // Initiating party — name + identifier
        if (isBlank(initiatingParty.getName())) {
            initiatingParty.setNameError("The initiating party name is mandatory");
            valid = false;
        } else {
            initiatingParty.clearNameError();
        }
        // The identifier is optional. A missing identifier passes; only a present one with
        // problems fails.
        valid &= validateIdentifier(initiatingParty);

        return valid;
    }

    /**
     * Validates the initiating-party identifier. Shows its first problem as the identifier error, or clears
     * the error, and returns whether the identifier is absent or has no problems.
     */
    public static boolean validateIdentifier(InitiatingPartyPanel initiatingParty) {
        InitiatingPartyIdentifier identifier = initiatingParty.getIdentifier();
        // Only the first problem is shown, but any problem at all fails validation.
        if (identifier != null && !identifier.problems().isEmpty()) {
            initiatingParty.setIdentifierError(identifier.problems().get(0));
            return false;
        }
        initiatingParty.clearIdentifierError();
        return true;
    }

    /**
     * Validates the debtor's optional postal address, flagging the Town and Country fields. An address with
     * any component filled must carry a town and a 2-letter ISO country code.
     * Returns {@code true} when the address is either empty or acceptably complete.
     */
    private static boolean validateAddress(DebtorPanel debtor) {
        // Cleared first, so an address that becomes valid or empty loses its old error.
        debtor.clearAddressError();

        boolean anyLineFilled = !isBlank(debtor.getStreet())
                || !isBlank(debtor.getBuildingNumber())
                || !isBlank(debtor.getPostcode())
                || !isBlank(debtor.getTown())
                || !isBlank(debtor.getCountry());
        if (!anyLineFilled) return true;

        boolean townMissing = isBlank(debtor.getTown());
        boolean countryMissing = isBlank(debtor.getCountry());
        if (townMissing || countryMissing) {
            debtor.setAddressError(
                    "Town/City and country are required when an address is provided", townMissing, countryMissing);
            return false;
        }
        // Town present but the country is not a 2-letter ISO code.
        String country = debtor.getCountry().trim().toUpperCase();
        if (!country.matches(COUNTRY_PATTERN)) {
            // The boolean flags mark only the Country field, since the town is present.
            debtor.setAddressError("Country must be a 2-letter ISO code (e.g. FR, DE, NL)", false, true);
            return false;
        }
        return true;
    }

    // ── Validation — direct debit creditor ───────────────────────────────────
    // Checks the direct-debit creditor's name, IBAN, BIC and ID. BIC is optional here.
    public static boolean validateCreditor(DirectDebitCreditorPanel creditor) {
        boolean valid = true;

        // Creditor name
        if (isBlank(creditor.getCreditorName())) {
            creditor.setNameError("The direct debit creditor's name is mandatory");
            valid = false;
        } else {
            creditor.clearNameError();
        }

        // Creditor IBAN — format + MOD 97
        String iban = normalizeIban(creditor.getIban());
        if (isBlank(iban)) {
            creditor.setIbanError("The IBAN for the direct debit creditor is mandatory");
            valid = false;
        } else if (!iban.matches(IBAN_FORMAT_PATTERN)) {
            creditor.setIbanError("IBAN format is invalid (e.g. FR7630006000011234567890189)");
            valid = false;
        } else if (!ibanMod97(iban)) {
            creditor.setIbanError("IBAN checksum is invalid (MOD 97 failed)");
            valid = false;
        } else {
            creditor.clearIbanError();
        }

        // Creditor BIC — optional; validated only when present.
        String bic = normalizeBic(creditor.getBic());
        if (!isBlank(bic) && !bic.matches(BIC_PATTERN)) {
            creditor.setBicError("BIC format is invalid (e.g. BNPAFRPP or BNPAFRPPXXX)");
            valid = false;
        } else {
            // A blank BIC clears the error and passes, because BIC is optional for the creditor.
            creditor.clearBicError();
        }

        // SEPA Creditor Identifier (ICS)
        String id = creditor.getCreditorId() == null
                ? ""
                : creditor.getCreditorId().replaceAll("\\s", "").toUpperCase();
        if (isBlank(id)) {
            creditor.setCreditorIdError("The SEPA Creditor Identifier (ICS) is mandatory for direct debits");
            valid = false;
        } else if (!id.matches(CREDITOR_ID_PATTERN)) {
            creditor.setCreditorIdError("Creditor Identifier format is invalid (e.g. FR72ZZZ123456)");
            valid = false;
        } else if (!creditorIdMod97(id)) {
            creditor.setCreditorIdError("Creditor Identifier check digits are invalid (MOD 97 failed)");
            valid = false;
        } else {
            creditor.clearCreditorIdError();
        }

        return valid;
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static String normalizeIban(String raw) {
        return raw == null ? "" : raw.replaceAll("\\s", "").toUpperCase();
    }

    private static String normalizeBic(String raw) {
        return raw == null ? "" : raw.trim().toUpperCase();
    }

    /** MOD 97 check (ISO 13616) — returns true when the IBAN checksum passes. */
    private static boolean ibanMod97(String iban) {
        // Rearrange: move first 4 chars to end
        String rearranged = iban.substring(4) + iban.substring(0, 4);
        return mod97(rearranged) == 1;
    }

    /**
     * MOD 97 check applied to a Creditor Identifier — the ID's first four characters are the country code
     * + check digits, followed by the 3-char business code and the NBAN. The business code is skipped, so
     * the check runs on {@code NBAN + country + checkdigits}; a valid ID yields {@code mod97 == 1}.
     */
    private static boolean creditorIdMod97(String id) {
        // substring(7) skips the country, check digits and business code, and the first four
        // characters are appended after it. For example "FR72ZZZ123456" becomes "123456FR72".
        String rearranged = id.substring(7) + id.substring(0, 4);
        return mod97(rearranged) == 1;
    }

    /**
     * Converts the letters of an already-rearranged alphanumeric string to digits
     * (A=10 … Z=35) and reduces it modulo 97.
     */
    private static int mod97(String rearranged) {
        StringBuilder numeric = new StringBuilder();
        for (char c : rearranged.toCharArray()) {
            if (Character.isLetter(c)) {
                // Only upper-case input is expected; the callers upper-case before calling, or 'a'
                // would turn into a wrong number.
                numeric.append(c - 'A' + 10);
            } else {
                numeric.append(c);
            }
        }
        // BigInteger is used because a 34-character IBAN turns into far more digits than a long
        // can hold.
        return new BigInteger(numeric.toString())
                .mod(BigInteger.valueOf(97))
                .intValue();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
