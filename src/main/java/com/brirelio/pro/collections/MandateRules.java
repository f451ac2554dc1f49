/*
 * Validates mandate form input and reports each problem as a CollectionIssue appended to a
 * caller-owned list, never by throwing. validate trims the fields into Values, records missing
 * mandatory fields, checks each value against the bean validation constraints of the matching
 * DirectDebitTransactionInformation property, makes the default amount canonical through
 * Amounts.canonical, and looks for a duplicate reference under the same creditor in the workspace.
 * usageOf counts the batches that include a mandate, split into drafts and every other status.
 * checkExportedIdentity uses that MandateUsage to block reference or scheme changes once a
 * non-draft batch uses the mandate.
 */
package com.brirelio.pro.collections;

import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitTransactionInformation;
import com.brirelio.pro.collections.export.CollectionIssue;
import com.brirelio.pro.collections.model.BatchLine;
import com.brirelio.pro.collections.model.BatchStatus;
import com.brirelio.pro.collections.model.CollectionBatch;
import com.brirelio.pro.collections.model.CollectionsWorkspace;
import com.brirelio.pro.collections.model.Mandate;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

/**
 * Mandate validation rules. Callers load the workspace and pass it explicitly.
 * Nothing is persisted here: validation only reports issues.
 */
public final class MandateRules {

    /**
     * Fields normalised from a mandate form. Text fields are trimmed and null
     * when blank; IBAN and BIC are normalised, the default amount is canonical
     * and the signature date is in ISO form. The scheme is not part of these
     * values.
     */
    public static final class Values {
        /**
         * These private fields are written only from MandateRules, which can reach them because
         * Values is nested; other callers read them through the getters.
         */
        private String name;
        private String externalId;
        private String reference;
        private String iban;
        private String bic;
        /**
         * Holds the yyyy-MM-dd text from LocalDate.toString, or null when no date was given.
         */
        private String signature;
        /**
         * Stays null both when no default amount was entered and when Amounts.canonical rejected
         * it, so null alone does not show which case happened.
         */
        private String defaultAmount;
        private String remittance;

        public String getName() {
            return name;
        }

        public String getExternalId() {
            return externalId;
        }

        public String getReference() {
            return reference;
        }

        public String getIban() {
            return iban;
        }

        public String getBic() {
            return bic;
        }

        public String getSignature() {
            return signature;
        }

        public String getDefaultAmount() {
            return defaultAmount;
        }

        public String getRemittance() {
            return remittance;
        }
    }

    /**
     * Built once per MandateRules instance and shared by validateField and remittanceIssues; the
     * static helpers do not use it.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Normalises and validates the form fields against the direct debit
     * transaction constraints, and checks that the mandate reference is not
     * already recorded for the same creditor (ignoring case).
     * {@code ownMandateId} excludes the mandate being edited.
     *
     * @return the normalised values; problems are added to {@code issues}
     */
    public Values validate(NewCustomerMandate input, CollectionsWorkspace workspace, String creditorProfileId,
            String ownMandateId, List<CollectionIssue> issues) {
        Values values = new Values();
        values.name = trim(input.customerName);
        values.externalId = trim(input.externalId);
        values.reference = trim(input.mandateReference);
        // Trimming first makes a blank-only entry reach the normaliser as null rather than as
        // spaces.
        values.iban = SepaFieldNormalizer.iban(trim(input.debtorIban));
        values.bic = SepaFieldNormalizer.bic(trim(input.debtorBic));
        values.remittance = trim(input.defaultRemittance);
        values.signature = input.signatureDate == null ? null : input.signatureDate.toString();

        // These checks run on the trimmed values, so a blank-only name counts as missing; each
        // missing field adds one issue and validation goes on, so all problems are reported
        // together.
        require(values.name, NewCustomerMandate.FIELD_CUSTOMER_NAME, "The customer name is mandatory.", issues);
        require(values.reference, NewCustomerMandate.FIELD_MANDATE_REFERENCE, "The mandate reference is mandatory.", issues);
        require(values.iban, NewCustomerMandate.FIELD_DEBTOR_IBAN, "The debtor IBAN is mandatory.", issues);
        require(values.signature, NewCustomerMandate.FIELD_SIGNATURE_DATE, "The mandate signature date is mandatory.", issues);
        // The scheme is checked on the raw input because Values does not carry it.
        if (input.scheme == null) {
            issues.add(new CollectionIssue(null, NewCustomerMandate.FIELD_SCHEME,
                    "Choose the mandate scheme (CORE or B2B)."));
        }

        // Form fields map to transaction properties, for example the customer name to debtorName.
        // Blank values are skipped inside validateField, so a missing mandatory field gets only
        // its require message, and the optional BIC and remittance get only these constraint
        // checks.
        validateField("debtorName", NewCustomerMandate.FIELD_CUSTOMER_NAME, values.name, issues);
        validateField("mandateId", NewCustomerMandate.FIELD_MANDATE_REFERENCE, values.reference, issues);
        validateField("debtorIban", NewCustomerMandate.FIELD_DEBTOR_IBAN, values.iban, issues);
        validateField("debtorBic", NewCustomerMandate.FIELD_DEBTOR_BIC, values.bic, issues);
        validateField("mandateSignatureDate", NewCustomerMandate.FIELD_SIGNATURE_DATE, values.signature, issues);
        validateField("remittanceInformation", NewCustomerMandate.FIELD_DEFAULT_REMITTANCE, values.remittance, issues);

        // The default amount is optional. For example, "12,5" becomes "12.50", while "0" adds
        // "Default amount: The amount must be greater than 0." and leaves the field null.
        if (!blank(input.defaultAmount)) {
            try {
                values.defaultAmount = Amounts.canonical(input.defaultAmount);
            } catch (IllegalArgumentException e) {
                issues.add(new CollectionIssue(null, NewCustomerMandate.FIELD_DEFAULT_AMOUNT,
                        "Default amount: " + e.getMessage()));
            }
        }

        // Skipped when the reference is missing. Excluding ownMandateId keeps a re-saved mandate
        // from clashing with itself; with a null ownMandateId, as for a new mandate, every mandate
        // of the creditor is compared. Comparison ignores case, so "ABC-1" clashes with "abc-1",
        // and each clashing mandate adds its own issue.
        if (values.reference != null) {
            for (Mandate existing : workspace.mandates()) {
                if (existing.getCreditorProfileId().equals(creditorProfileId)
                        && !existing.getId().equals(ownMandateId)
                        && existing.getReference().equalsIgnoreCase(values.reference)) {
                    issues.add(new CollectionIssue(null, NewCustomerMandate.FIELD_MANDATE_REFERENCE,
                            "Mandate reference \"" + values.reference + "\" is already recorded for this creditor."));
                }
            }
        }
        // Returned even when issues were added; callers must check the issues list before using
        // these values.
        return values;
    }

    /**
     * Rejects a change of reference or scheme for a mandate already used in an
     * exported collection.
     */
    public static void checkExportedIdentity(Mandate current, String reference, DirectDebitScheme scheme,
            MandateUsage usage, List<CollectionIssue> issues) {
        // Nothing is restricted until at least one non-draft batch includes the mandate.
        if (!usage.isExported()) {
            return;
        }
        // A null reference or scheme means no change is requested and is never flagged. The
        // reference is compared case-sensitively here, unlike the duplicate check, so a change of
        // case alone is reported.
        if (reference != null && !reference.equals(current.getReference())) {
            issues.add(new CollectionIssue(null, NewCustomerMandate.FIELD_MANDATE_REFERENCE,
                    "The mandate reference cannot be changed because it was used in an exported collection."
                            + " Record a new mandate and set this one to Inactive."));
        }
        if (scheme != null && scheme != current.getScheme()) {
            issues.add(new CollectionIssue(null, NewCustomerMandate.FIELD_SCHEME,
                    "The mandate scheme cannot be changed because it was used in an exported collection."
                            + " Record a new mandate and set this one to Inactive."));
        }
    }

    /**
     * Counts batches, not lines. A batch listing the mandate on several lines counts once because
     * includes stops at the first match, and every status other than DRAFT counts as exported. For
     * example, two drafts and one exported batch give MandateUsage(2, 1).
     */
    public static MandateUsage usageOf(CollectionsWorkspace workspace, String mandateId) {
        int drafts = 0;
        int exported = 0;
        for (CollectionBatch batch : workspace.batches()) {
            if (!includes(batch, mandateId)) {
                continue;
            }
            if (batch.getStatus() == BatchStatus.DRAFT) {
                drafts++;
            } else {
                exported++;
            }
        }
        return new MandateUsage(drafts, exported);
    }

    /**
     * Calling equals on mandateId means lines with a null mandate id simply don't match; mandateId
     * itself must not be null.
     */
    private static boolean includes(CollectionBatch batch, String mandateId) {
        for (BatchLine line : batch.getLines()) {
            if (mandateId.equals(line.getMandateId())) {
                return true;
            }
        }
        return false;
    }

    /** Validates a remittance text, reporting issues under the given field. */
    public List<CollectionIssue> remittanceIssues(String value, String field) {
        // A new list on each call; a blank value gives an empty list.
        List<CollectionIssue> issues = new ArrayList<>();
        validateField("remittanceInformation", field, value, issues);
        return issues;
    }

    /** Checks a non-blank value against the constraints of a transaction property. */
    private void validateField(String property, String field, String value, List<CollectionIssue> issues) {
        if (blank(value)) {
            return;
        }
        // validateValue checks the value against the constraints declared on the property without
        // building a transaction, and each violation's message is filed under the form field.
        for (ConstraintViolation<DirectDebitTransactionInformation> violation
                : validator.validateValue(DirectDebitTransactionInformation.class, property, value)) {
            issues.add(new CollectionIssue(null, field, violation.getMessage()));
        }
    }

    /** Records the given issue when a mandatory value is blank. */
    private static void require(String value, String field, String message, List<CollectionIssue> issues) {
        if (blank(value)) {
            issues.add(new CollectionIssue(null, field, message));
        }
    }

    /**
     * Returns null rather than an empty string, so the later null checks treat blank input as
     * absent.
     */
    private static String trim(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
