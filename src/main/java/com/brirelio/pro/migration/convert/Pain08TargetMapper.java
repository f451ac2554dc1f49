/*
 * Audits one extracted Direct Debit document and condenses the result into a Plan. audit visits
 * the initiating party first, then each payment group in order, then each transaction within that
 * group. Every helper appends to one shared findings list, and the Plan is eligible only if no
 * finding in that list is blocking. Three pieces of state live across the whole walk: the set of
 * payment information ids already used, the AOS presence flag, and the first scheme classified.
 * The transaction count and control sum are recomputed during the same pass.
 */
package com.brirelio.pro.migration.convert;

import com.brirelio.model.dd.CreditorIdValidator;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.MandateSignatureDateValidator;
import com.brirelio.pro.migration.extract.DirectDebitMigrationExtractionResult;
import com.brirelio.pro.migration.extract.MigrationSourceLocation;
import com.brirelio.pro.migration.model.MigrationAccount;
import com.brirelio.pro.migration.model.MigrationContactDetails;
import com.brirelio.pro.migration.model.MigrationDateAndPlaceOfBirth;
import com.brirelio.pro.migration.model.MigrationDirectDebitDocument;
import com.brirelio.pro.migration.model.MigrationDirectDebitGroup;
import com.brirelio.pro.migration.model.MigrationDirectDebitTransaction;
import com.brirelio.pro.migration.model.MigrationIdEntry;
import com.brirelio.pro.migration.model.MigrationMandate;
import com.brirelio.pro.migration.model.MigrationMandateAmendment;
import com.brirelio.pro.migration.model.MigrationMonetaryAmount;
import com.brirelio.pro.migration.model.MigrationNamedValue;
import com.brirelio.pro.migration.model.MigrationParty;
import com.brirelio.pro.migration.model.MigrationPartyIdentification;
import com.brirelio.pro.migration.model.MigrationPaymentTypeInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Target compliance and scheme mapping for the SEPA Direct Debit conversion
 * to pain.008.001.08.
 *
 * <p>Given an extraction result it derives the conversion Plan: service-level /
 * charge-bearer / currency audit, SEPA local-instrument classification (COR1 is
 * normalized to CORE while its collection values are left unchanged),
 * sequence-type, SEPA creditor-scheme and mandate checks, identifier-arm
 * handling, additional-optional-service preservation with a bank-profile
 * warning, and one payment information identifier per group (the source value
 * or one derived through {@link Pain09TargetMapper}). It never repairs a
 * creditor identifier or mandate date.
 */
final class Pain08TargetMapper {

    /**
     * Each of these codes is compared with input that has been trimmed and upper-cased, except
     * SEPA inside sepaCreditorId, where it must match the scheme proprietary value exactly.
     */
    private static final String SEPA = "SEPA";
    private static final String CORE = "CORE";
    private static final String COR1 = "COR1";
    private static final String B2B = "B2B";
    private static final String SLEV = "SLEV";
    private static final String EUR = "EUR";

    /** Contact sub-elements the target can represent deterministically. */
    private static final Set<String> CONTACT_WHITELIST = new HashSet<>(Arrays.asList(
            "NmPrfx", "Nm", "PhneNb", "MobNb", "FaxNb", "EmailAdr"));

    /**
     * ABSENT is kept apart from NOT_SEPA so a missing transaction service level can fall back to
     * the group's; only ABSENT at both levels counts as missing.
     */
    private enum Svc { SEPA_LEVEL, NOT_SEPA, ABSENT }

    /** The Direct Debit target facts. */
    static final class Plan {
        /**
         * False as soon as any blocking finding exists; warnings and normalized findings never
         * affect it.
         */
        final boolean eligible;
        final List<MigrationConversionFinding> findings;
        /**
         * Holds one id per group, in group order, whether or not that group passed its audit.
         */
        final List<String> resolvedPaymentInformationIds;
        /**
         * The scheme of the first group that classified, or null when no group did; a later group
         * with a different scheme is reported as mixing and does not change it.
         */
        final DirectDebitScheme targetScheme;
        /**
         * Counts every transaction, including those whose amount was rejected.
         */
        final int recomputedTransactionCount;
        /**
         * Sums only strictly positive amounts; rejected amounts count as zero, and a positive
         * non-EUR amount is still added.
         */
        final BigDecimal recomputedControlSum;
        final boolean aosPresent;
        /**
         * Set from the same AOS flag as aosPresent, so the two are always equal.
         */
        final boolean bankProfileReviewRequired;

        /**
         * Stores the lists given to it by reference; audit does not touch them after building the
         * Plan.
         */
        private Plan(boolean eligible, List<MigrationConversionFinding> findings,
                List<String> resolvedPaymentInformationIds, DirectDebitScheme targetScheme,
                int recomputedTransactionCount, BigDecimal recomputedControlSum,
                boolean aosPresent, boolean bankProfileReviewRequired) {
            this.eligible = eligible;
            this.findings = findings;
            this.resolvedPaymentInformationIds = resolvedPaymentInformationIds;
            this.targetScheme = targetScheme;
            this.recomputedTransactionCount = recomputedTransactionCount;
            this.recomputedControlSum = recomputedControlSum;
            this.aosPresent = aosPresent;
            this.bankProfileReviewRequired = bankProfileReviewRequired;
        }
    }

    /**
     * Expects the document and its group header to be present, since both are read without a null
     * check.
     */
    Plan audit(DirectDebitMigrationExtractionResult extraction) {
        List<MigrationConversionFinding> findings = new ArrayList<MigrationConversionFinding>();
        MigrationDirectDebitDocument doc = extraction.getDocument();

        // Findings for the initiating party are filed at document level, before any group-level
        // findings.
        auditParty(doc.getGroupHeader().getInitiatingParty(), findings,
                MigrationSourceLocation.document());

        List<String> resolvedIds = new ArrayList<String>();
        // Shared across all groups so that an id derived for a later group cannot repeat an id
        // kept or derived earlier.
        Set<String> usedIds = new HashSet<String>();
        AosState aos = new AosState();
        DirectDebitScheme documentScheme = null;
        // Limits scheme mixing to one finding: groups CORE, B2B, B2B give a single blocking
        // finding, located at group 2.
        boolean schemeMixingReported = false;
        // Group indexes start at 1 because the counter is incremented before it is first used.
        int groupIndex = 0;
        int txCount = 0;
        BigDecimal controlSum = BigDecimal.ZERO;

        for (MigrationDirectDebitGroup group : doc.getGroups()) {
            groupIndex++;
            MigrationSourceLocation groupLoc = MigrationSourceLocation.builder()
                    .paymentGroupIndex(groupIndex).build();
            // Resolved before the group is audited, so even an ineligible group gets an id.
            resolvedIds.add(resolvePaymentInformationId(doc.getGroupHeader().getMessageId(),
                    group, groupIndex, usedIds));

            // A null scheme is skipped, so it cannot cause mixing. COR1 classifies as CORE, so a
            // COR1 group next to a CORE group is not mixing.
            DirectDebitScheme groupScheme = classifyLocalInstrument(group, findings, groupLoc);
            if (groupScheme != null) {
                if (documentScheme == null) {
                    documentScheme = groupScheme;
                } else if (documentScheme != groupScheme && !schemeMixingReported) {
                    findings.add(MigrationConversionFinding.blocking(
                            MigrationConversionFindingCode.SCHEME_MIXING_UNSUPPORTED,
                            "The document mixes CORE and B2B Direct Debit schemes, "
                            + "which a single pain.008.001.08 message cannot represent.",
                            groupLoc));
                    schemeMixingReported = true;
                }
            }

            checkChargeBearer(group.getChargeBearer(), findings, groupLoc);
            // The group's service level is also passed to each transaction audit, where it is the
            // fallback when the transaction declares none.
            Svc groupSvc = serviceLevelOf(group.getPaymentTypeInfo());
            if (groupSvc == Svc.NOT_SEPA) {
                findings.add(MigrationConversionFinding.blocking(
                        MigrationConversionFindingCode.SERVICE_LEVEL_NOT_SEPA,
                        "A payment group declares a service level other than SEPA; "
                        + "only SvcLvl/Cd=SEPA is accepted.", groupLoc));
            }

            // Mandatory creditor side.
            requirePresent(group.getCreditor() != null, findings, groupLoc,
                    "The creditor (Cdtr) is required for the target.");
            // These checks only report that an element is missing; auditParty below returns at
            // once for a null party.
            requirePresent(group.getCreditorAccount() != null, findings, groupLoc,
                    "The creditor account (CdtrAcct) is required for the target.");
            requirePresent(group.getCreditorAgent() != null, findings, groupLoc,
                    "The creditor agent (CdtrAgt) is required for the target.");

            auditParty(group.getCreditor(), findings, groupLoc);
            auditParty(group.getUltimateCreditor(), findings, groupLoc);
            // A creditor agent account marks AOS usage and adds its own warning; the summary
            // warning is added after the loop.
            recordAos(group.getCreditorAgentAccount(), aos, findings, groupLoc,
                    "the creditor agent account (CdtrAgtAcct)");

            for (MigrationDirectDebitTransaction tx : group.getTransactions()) {
                txCount++;
                // The transaction position comes from tx.getGlobalIndex(), not from this loop, so
                // it can differ from the per-group order.
                MigrationSourceLocation txLoc = MigrationSourceLocation.builder()
                        .paymentGroupIndex(groupIndex)
                        .transactionIndex(tx.getGlobalIndex())
                        .endToEndId(tx.getEndToEndId()).build();
                // auditAmount returns zero for a rejected amount. For example, amounts 10.00, -5
                // and 2.50 give a control sum of 12.50 and a count of 3.
                controlSum = controlSum.add(auditAmount(tx.getInstructedAmount(), findings, txLoc));
                auditTransaction(group, tx, groupSvc, aos, findings, txLoc);
            }
        }

        // One document-level warning, however many AOS elements were recorded.
        if (aos.present) {
            findings.add(MigrationConversionFinding.warning(
                    MigrationConversionFindingCode.BANK_PROFILE_REVIEW_REQUIRED,
                    "The output preserves additional-optional-service (AOS) elements; "
                    + "their acceptance requires a bank-specific agreement and does not "
                    + "imply universal bank acceptance.", MigrationSourceLocation.document()));
        }

        // Stops at the first blocking finding, because one is enough to make the document
        // ineligible.
        boolean eligible = true;
        for (MigrationConversionFinding f : findings) {
            if (f.isBlocking()) {
                eligible = false;
                break;
            }
        }
        return new Plan(eligible, findings, resolvedIds, documentScheme, txCount,
                controlSum, aos.present, aos.present);
    }

    /**
     * Runs every transaction-level check in turn and adds to the same findings list; no check
     * stops the ones after it.
     */
    private void auditTransaction(MigrationDirectDebitGroup group,
            MigrationDirectDebitTransaction tx, Svc groupSvc, AosState aos,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        if (isBlank(tx.getEndToEndId())) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.MISSING_REQUIRED_TARGET_DATA,
                    "A transaction is missing its end-to-end identification, "
                    + "which is required for the target.", loc));
        }

        // A non-SEPA transaction level blocks whatever the group says. An absent transaction level
        // passes when the group is SEPA. If the group is non-SEPA, that was already reported for
        // the group, so nothing more is added here.
        Svc txSvc = serviceLevelOf(tx.getPaymentTypeInfo());
        if (txSvc == Svc.NOT_SEPA) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.SERVICE_LEVEL_NOT_SEPA,
                    "A transaction declares a service level other than SEPA; "
                    + "only SvcLvl/Cd=SEPA is accepted.", loc));
        } else if (txSvc == Svc.ABSENT && groupSvc == Svc.ABSENT) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.SERVICE_LEVEL_MISSING,
                    "No SEPA service level is present at the payment group or "
                    + "transaction level.", loc));
        }
        // The transaction's charge bearer is checked on its own, separately from the group's.
        checkChargeBearer(tx.getChargeBearer(), findings, loc);

        // Sequence type and creditor scheme are each resolved from the transaction first, then
        // from the group.
        auditSequenceType(group, tx, findings, loc);
        auditCreditorScheme(group, tx, findings, loc);
        auditMandate(tx.getMandate(), findings, loc);

        requirePresent(tx.getDebtor() != null, findings, loc,
                "The debtor (Dbtr) is required for the target.");
        requirePresent(tx.getDebtorAccount() != null, findings, loc,
                "The debtor account (DbtrAcct) is required for the target.");
        requirePresent(tx.getDebtorAgent() != null, findings, loc,
                "The debtor agent (DbtrAgt) is required for the target.");

        auditParty(tx.getDebtor(), findings, loc);
        auditParty(tx.getUltimateDebtor(), findings, loc);
        auditParty(tx.getUltimateCreditor(), findings, loc);
        recordAos(tx.getDebtorAgentAccount(), aos, findings, loc,
                "the debtor agent account (DbtrAgtAcct)");

        // Amendment accounts and parties are examined whenever an amendment object exists, even
        // one auditMandate treats as empty.
        MigrationMandate mandate = tx.getMandate();
        if (mandate != null && mandate.getAmendment() != null) {
            MigrationMandateAmendment a = mandate.getAmendment();
            recordAos(a.getOriginalCreditorAgentAccount(), aos, findings, loc,
                    "the original creditor agent account (OrgnlCdtrAgtAcct)");
            recordAos(a.getOriginalDebtorAgentAccount(), aos, findings, loc,
                    "the original debtor agent account (OrgnlDbtrAgtAcct)");
            auditParty(a.getOriginalCreditorSchemeId(), findings, loc);
            auditParty(a.getOriginalDebtor(), findings, loc);
        }
    }

    /**
     * Returns the deterministic target scheme for a group, or {@code null}
     * (with blocking findings) when the local instrument is absent,
     * unsupported, or otherwise cannot define a coherent scheme. COR1 is
     * accepted only as an exact CORE normalization.
     */
    private DirectDebitScheme classifyLocalInstrument(MigrationDirectDebitGroup group,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        // A missing payment type info leaves both values null, which leads to the
        // no-local-instrument finding.
        MigrationPaymentTypeInfo pti = group.getPaymentTypeInfo();
        String code = pti == null ? null : pti.getLocalInstrumentCode();
        String proprietary = pti == null ? null : pti.getLocalInstrumentProprietary();
        // The proprietary form is checked first, so a group that has both a proprietary value and
        // a CORE code is still blocked.
        if (!isBlank(proprietary)) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.LOCAL_INSTRUMENT_UNSUPPORTED,
                    "The payment group uses a proprietary local instrument, which is "
                    + "not a supported SEPA Direct Debit scheme.", loc));
            return null;
        }
        if (isBlank(code)) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.LOCAL_INSTRUMENT_UNSUPPORTED,
                    "The payment group has no local instrument; a CORE or B2B scheme is required.", loc));
            return null;
        }
        // Trimming and upper-casing mean " core " classifies as CORE.
        String cleaned = code.trim().toUpperCase();
        if (CORE.equals(cleaned)) {
            return DirectDebitScheme.CORE;
        }
        if (B2B.equals(cleaned)) {
            return DirectDebitScheme.B2B;
        }
        // COR1 gives a normalized finding rather than a blocking one, so it alone does not make
        // the document ineligible.
        if (COR1.equals(cleaned)) {
            findings.add(MigrationConversionFinding.normalized(
                    MigrationConversionFindingCode.COR1_NORMALIZED_TO_CORE,
                    "The retired COR1 local instrument was normalized to CORE for the "
                    + "target; collection dates and sequence types were left unchanged.", loc));
            return DirectDebitScheme.CORE;
        }
        findings.add(MigrationConversionFinding.blocking(
                MigrationConversionFindingCode.LOCAL_INSTRUMENT_UNSUPPORTED,
                "The payment group uses an unsupported local instrument; only "
                + "CORE, B2B and (normalized) COR1 are supported.", loc));
        return null;
    }

    private void checkChargeBearer(String chargeBearer,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        // Null or blank is accepted, and so is "slev " after trimming and upper-casing; any other
        // value blocks.
        if (!isBlank(chargeBearer) && !SLEV.equals(chargeBearer.trim().toUpperCase())) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.CHARGE_BEARER_UNSUPPORTED,
                    "A charge bearer other than SLEV was present; SEPA Direct Debit "
                    + "requires SLEV or no charge bearer.", loc));
        }
    }

    /**
     * Returns SEPA_LEVEL for code "sepa" even when a proprietary value is also set, because the
     * code is tested first. A proprietary value with no code gives NOT_SEPA.
     */
    private Svc serviceLevelOf(MigrationPaymentTypeInfo pti) {
        if (pti == null) {
            return Svc.ABSENT;
        }
        String code = pti.getServiceLevelCode();
        String proprietary = pti.getServiceLevelProprietary();
        if (isBlank(code) && isBlank(proprietary)) {
            return Svc.ABSENT;
        }
        if (!isBlank(code) && SEPA.equals(code.trim().toUpperCase())) {
            return Svc.SEPA_LEVEL;
        }
        return Svc.NOT_SEPA;
    }

    private void auditSequenceType(MigrationDirectDebitGroup group,
            MigrationDirectDebitTransaction tx,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        // A parsed sequence type on either the transaction or the group is enough; raw codes are
        // looked at only when neither level has one.
        if (tx.getSequenceType() != null || group.getSequenceType() != null) {
            return;
        }
        // The transaction's raw code wins whenever it is non-null. A non-blank leftover code means
        // the value was unsupported, while no code at all means it was missing.
        String rawCode = tx.getSequenceTypeCode() != null ? tx.getSequenceTypeCode()
                : group.getSequenceTypeCode();
        if (!isBlank(rawCode)) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.SEQUENCE_TYPE_UNSUPPORTED,
                    "The sequence type is not one of the supported values "
                    + "(FRST, RCUR, OOFF, FNAL).", loc));
        } else {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.SEQUENCE_TYPE_MISSING,
                    "No sequence type (SeqTp) is present at the payment group or "
                    + "transaction level.", loc));
        }
    }

    private void auditCreditorScheme(MigrationDirectDebitGroup group,
            MigrationDirectDebitTransaction tx,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        // A transaction-level scheme id replaces the group's completely; the group's is not
        // consulted if the transaction's turns out not to be SEPA.
        MigrationParty scheme = tx.getCreditorSchemeId() != null
                ? tx.getCreditorSchemeId() : group.getCreditorSchemeId();
        if (scheme == null) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.CREDITOR_SCHEME_ID_MISSING,
                    "A SEPA Creditor Scheme Identification is required at the payment "
                    + "group or transaction level but is absent.", loc));
            return;
        }
        String creditorId = sepaCreditorId(scheme);
        if (creditorId == null) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.CREDITOR_SCHEME_ID_NOT_SEPA,
                    "The creditor scheme identification is generic or not marked "
                    + "SchmeNm/Prtry=SEPA; a SEPA Creditor Identifier is required.", loc));
            return;
        }
        // The validator's result is only reported; the identifier itself is never changed.
        if (!new CreditorIdValidator().isValid(creditorId, null)) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.CREDITOR_SCHEME_ID_INVALID,
                    "The SEPA Creditor Identifier is not valid (format or check digits); "
                    + "it was not repaired.", loc));
        }
    }

    /**
     * Takes the first entry whose scheme proprietary is exactly "SEPA" and whose value is not
     * blank, and returns that value trimmed; returns null when none matches.
     */
    private static String sepaCreditorId(MigrationParty party) {
        MigrationPartyIdentification id = party.getIdentification();
        if (id == null) {
            return null;
        }
        for (MigrationIdEntry entry : id.getEntries()) {
            if (SEPA.equals(entry.getSchemeProprietary()) && !isBlank(entry.getValue())) {
                return entry.getValue().trim();
            }
        }
        return null;
    }

    private void auditMandate(MigrationMandate mandate,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        // A null mandate yields both the missing-id and the missing-signature finding, then
        // returns before the amendment checks.
        if (mandate == null || isBlank(mandate.getMandateId())) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.MANDATE_ID_MISSING,
                    "The mandate identification (MndtId) is required but is absent.", loc));
        }
        String signature = mandate == null ? null : mandate.getDateOfSignature();
        if (isBlank(signature)) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.MANDATE_SIGNATURE_DATE_MISSING,
                    "The mandate date of signature (DtOfSgntr) is required but is absent.", loc));
        } else if (!new MandateSignatureDateValidator().isValid(signature, null)) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.MANDATE_SIGNATURE_DATE_FUTURE,
                    "The mandate date of signature is invalid or in the future; "
                    + "a mandate must be signed before it is used.", loc));
        }
        if (mandate == null) {
            return;
        }
        Boolean indicator = mandate.getAmendmentIndicator();
        MigrationMandateAmendment amendment = mandate.getAmendment();
        // An amendment that reports itself empty is treated the same as no amendment.
        boolean amendmentPresent = amendment != null && !amendment.isEmpty();
        // A null indicator is handled like false. True with no details blocks, while details
        // without a true indicator only warn.
        if (Boolean.TRUE.equals(indicator)) {
            if (!amendmentPresent) {
                findings.add(MigrationConversionFinding.blocking(
                        MigrationConversionFindingCode.MANDATE_AMENDMENT_DETAILS_MISSING,
                        "The amendment indicator is true but no amendment details are present.", loc));
            }
        } else if (amendmentPresent) {
            findings.add(MigrationConversionFinding.warning(
                    MigrationConversionFindingCode
                            .MANDATE_AMENDMENT_WITHOUT_INDICATOR,
                    "Mandate amendment details are present without an amendment "
                    + "indicator; they were preserved for review.", loc));
        }
    }

    private BigDecimal auditAmount(MigrationMonetaryAmount amount,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        // Zero counts as invalid as well. Returning zero keeps a rejected amount out of the
        // control sum, and the currency is not checked for such amounts.
        if (amount == null || amount.getValue() == null
                || amount.getValue().signum() <= 0) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.AMOUNT_INVALID,
                    "A transaction amount is missing or not strictly positive.", loc));
            return BigDecimal.ZERO;
        }
        // A positive amount in another currency is flagged but still returned, so it is still
        // added to the control sum.
        if (isBlank(amount.getCurrency()) || !EUR.equals(amount.getCurrency().trim().toUpperCase())) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.CURRENCY_NOT_EUR,
                    "A transaction amount is not in EUR; SEPA Direct Debit is EUR-only.", loc));
        }
        return amount.getValue();
    }

    /**
     * Every missing element is filed under the same MISSING_REQUIRED_TARGET_DATA code; only the
     * message tells them apart.
     */
    private void requirePresent(boolean present, List<MigrationConversionFinding> findings,
            MigrationSourceLocation loc, String message) {
        if (!present) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.MISSING_REQUIRED_TARGET_DATA,
                    message, loc));
        }
    }

    /**
     * Each non-null account adds one warning and sets the shared flag, which is never cleared for
     * the rest of the audit.
     */
    private void recordAos(MigrationAccount account, AosState aos,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc,
            String what) {
        if (account == null) {
            return;
        }
        aos.present = true;
        findings.add(MigrationConversionFinding.warning(
                MigrationConversionFindingCode.AOS_ELEMENT_PRESERVED,
                "An additional-optional-service (AOS) element was preserved to the "
                + "target: " + what + ".", loc));
    }

    /** Identifier arms are audited on every party; no identifier is repaired. */
    private void auditParty(MigrationParty party,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        if (party == null) {
            return;
        }
        MigrationPartyIdentification id = party.getIdentification();
        if (id != null) {
            for (MigrationIdEntry entry : id.getEntries()) {
                // Blocking wins over normalized. An arm that is neither adds no finding.
                IdentifierArmMapping.Arm arm = IdentifierArmMapping.classify(id.getKind(), entry);
                if (arm.blocking) {
                    findings.add(MigrationConversionFinding.blocking(
                            MigrationConversionFindingCode.IDENTIFIER_SCHEME_UNSUPPORTED,
                            "A party identification arm (" + safeLabel(arm.schemeLabel)
                                    + ") has no verified deterministic pain.008.001.08 "
                                    + "representation.", loc));
                } else if (arm.normalized) {
                    findings.add(MigrationConversionFinding.normalized(
                            MigrationConversionFindingCode.IDENTIFIER_SCHEME_MAPPED,
                            "A party identification arm (" + safeLabel(arm.schemeLabel)
                                    + ") was mapped to a standard target identification scheme.",
                            loc));
                }
            }
            // Birth details must be complete or absent altogether; a partly filled entry blocks.
            MigrationDateAndPlaceOfBirth b = id.getDateAndPlaceOfBirth();
            if (b != null && (isBlank(b.getBirthDate()) || isBlank(b.getCityOfBirth())
                    || isBlank(b.getCountryOfBirth()))) {
                findings.add(MigrationConversionFinding.blocking(
                        MigrationConversionFindingCode.MISSING_REQUIRED_TARGET_DATA,
                        "A private party's date and place of birth is incomplete; "
                        + "the target requires birth date, city and country together.", loc));
            }
        }
        // Contact details are audited even when the party has no identification.
        auditContact(party.getContactDetails(), findings, loc);
    }

    private void auditContact(MigrationContactDetails contact,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        if (contact == null) {
            return;
        }
        // Names are matched case-sensitively against the whitelist. A null name is not in it, so
        // it blocks and is shown as "unknown".
        for (MigrationNamedValue entry : contact.getEntries()) {
            if (!CONTACT_WHITELIST.contains(entry.getName())) {
                findings.add(MigrationConversionFinding.blocking(
                        MigrationConversionFindingCode.CONTACT_DETAIL_UNSUPPORTED,
                        "A contact-detail element (" + safeLabel(entry.getName())
                                + ") has no deterministic pain.008.001.08 representation.", loc));
            }
        }
    }

    /**
     * Preserves a source payment information identifier verbatim, or assigns
     * one derived through {@link Pain09TargetMapper}, avoiding identifiers
     * already used in this document.
     */
    private String resolvePaymentInformationId(String messageId,
            MigrationDirectDebitGroup group, int groupIndex, Set<String> usedIds) {
        // A non-blank source id is returned untrimmed and recorded, so later derived ids steer
        // clear of it.
        String existing = group.getPaymentInformationId();
        if (existing != null && !existing.trim().isEmpty()) {
            usedIds.add(existing);
            return existing;
        }
        // The used set is passed in so the derivation can avoid it; the result is then recorded
        // for the groups that follow.
        String derived = Pain09TargetMapper.derivePaymentInformationId(
                messageId, groupIndex, usedIds);
        usedIds.add(derived);
        return derived;
    }

    /**
     * Text that is only whitespace counts as blank.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Keeps a null label out of finding messages.
     */
    private static String safeLabel(String s) {
        return s == null ? "unknown" : s;
    }

    /** Mutable additional-optional-service presence flag. */
    private static final class AosState {
        /**
         * Starts false and is only ever set to true, by recordAos.
         */
        boolean present;
    }
}
