package com.brirelio.service;

import com.brirelio.model.CreditTransferTransactionInformation;
import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PostalAddress;
import com.brirelio.model.dd.DirectDebitTransactionInformation;
import com.brirelio.service.dd.CreditorInformations;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds characters that XML 1.0 cannot hold (control characters other than tab, line feed and
 * carriage return, lone surrogates, U+FFFE and U+FFFF). The marshaller would write them as they
 * are and produce a malformed file, so they are reported before any XML is built.
 */
public final class XmlCharacterValidation {

    private XmlCharacterValidation() {
    }

    /** One field holding a character XML cannot hold. */
    public static final class Finding {

        private final String fieldKey;
        private final int codePoint;
        private final int position;

        Finding(String fieldKey, int codePoint, int position) {
            this.fieldKey = fieldKey;
            this.codePoint = codePoint;
            this.position = position;
        }

        /** The CSV column name for a row field, a settings label for a configuration field. */
        public String getFieldKey() {
            return fieldKey;
        }

        /** Names the field, the code point and its 1-based position; callers add their prefix. */
        public String message() {
            return "The field \"" + fieldKey + "\" contains the character "
                    + String.format(Locale.ROOT, "U+%04X", Integer.valueOf(codePoint))
                    + " at position " + position + ", which cannot be written to an XML file.";
        }
    }

    /** A pain.001 transaction, with the CSV column names as field keys. */
    public static List<Finding> scan(CreditTransferTransactionInformation tx) {
        List<Finding> findings = new ArrayList<>();
        if (tx.getPaymentIdentification() != null) {
            check(findings, "end_to_end_id", tx.getPaymentIdentification().getEndToEndIdentification());
        }
        if (tx.getAmount() != null && tx.getAmount().getInstructedAmount() != null) {
            check(findings, "amount", tx.getAmount().getInstructedAmount().getInstructedAmount());
        }
        if (tx.getCreditor() != null) {
            check(findings, "name", tx.getCreditor().getName());
            address(findings, tx.getCreditor().getPostalAddress(), "street", "building_number",
                    "postcode", "town", "country");
        }
        if (tx.getCreditorAccount() != null && tx.getCreditorAccount().getAccountIdentification() != null) {
            check(findings, "IBAN", tx.getCreditorAccount().getAccountIdentification().getIban());
        }
        if (tx.getCreditorAgent() != null && tx.getCreditorAgent().getFinancialInstitutionIdentification() != null) {
            check(findings, "BIC", tx.getCreditorAgent().getFinancialInstitutionIdentification().getBic());
        }
        if (tx.getRemittanceInformation() != null) {
            check(findings, "information", tx.getRemittanceInformation().getUnstructured());
        }
        return findings;
    }

    /** A pain.008 transaction, with the CSV column names as field keys. */
    public static List<Finding> scan(DirectDebitTransactionInformation tx) {
        List<Finding> findings = new ArrayList<>();
        check(findings, "name", tx.getDebtorName());
        check(findings, "IBAN", tx.getDebtorIban());
        check(findings, "BIC", tx.getDebtorBic());
        check(findings, "amount", tx.getAmount());
        check(findings, "end_to_end_id", tx.getEndToEndId());
        check(findings, "information", tx.getRemittanceInformation());
        check(findings, "mandate_id", tx.getMandateId());
        check(findings, "mandate_signature_date", tx.getMandateSignatureDate());
        check(findings, "sequence_type", tx.getSequenceType());
        return findings;
    }

    /** The direct debit creditor settings. */
    public static List<Finding> scan(CreditorInformations creditor) {
        List<Finding> findings = new ArrayList<>();
        check(findings, "Creditor name", creditor.name);
        check(findings, "Creditor IBAN", creditor.iban);
        check(findings, "Creditor BIC", creditor.bic);
        check(findings, "Creditor identifier (ICS)", creditor.creditorId);
        identifier(findings, creditor.initiatingPartyIdentifier);
        return findings;
    }

    /** The debtor and initiating party settings. */
    public static List<Finding> scan(DebtorInformations debtor) {
        List<Finding> findings = new ArrayList<>();
        check(findings, "Debtor name", debtor.name);
        check(findings, "Debtor IBAN", debtor.iban);
        check(findings, "Debtor BIC", debtor.bic);
        check(findings, "Initiating party name", debtor.initiatingPartyName);
        identifier(findings, debtor.initiatingPartyIdentifier);
        String label = "Debtor address";
        address(findings, debtor.address, label, label, label, label, label);
        return findings;
    }

    private static void identifier(List<Finding> findings, InitiatingPartyIdentifier identifier) {
        if (identifier == null) {
            return;
        }
        String label = "Initiating party identifier";
        check(findings, label, identifier.getId());
        check(findings, label, identifier.getSchemeCode());
        check(findings, label, identifier.getSchemeProprietary());
        check(findings, label, identifier.getIssuer());
    }

    private static void address(List<Finding> findings, PostalAddress address, String street,
                                String buildingNumber, String postcode, String town, String country) {
        if (address == null) {
            return;
        }
        check(findings, street, address.getStreet());
        check(findings, buildingNumber, address.getBuildingNumber());
        check(findings, postcode, address.getPostcode());
        check(findings, town, address.getTown());
        check(findings, country, address.getCountry());
    }

    /** Adds a finding for the first character of the value XML 1.0 does not allow. */
    private static void check(List<Finding> findings, String fieldKey, String value) {
        if (value == null) {
            return;
        }
        int position = 1;
        for (int i = 0; i < value.length(); position++) {
            int cp = value.codePointAt(i);
            // A lone surrogate comes back from codePointAt as itself and fails the ranges below.
            if (!isXmlChar(cp)) {
                findings.add(new Finding(fieldKey, cp, position));
                return;
            }
            i += Character.charCount(cp);
        }
    }

    private static boolean isXmlChar(int cp) {
        return cp == 0x9 || cp == 0xA || cp == 0xD
                || (cp >= 0x20 && cp <= 0xD7FF)
                || (cp >= 0xE000 && cp <= 0xFFFD)
                || (cp >= 0x10000 && cp <= 0x10FFFF);
    }
}
