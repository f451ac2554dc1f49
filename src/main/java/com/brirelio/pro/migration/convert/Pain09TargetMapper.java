package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.extract.MigrationExtractionResult;
import com.brirelio.pro.migration.extract.MigrationSourceLocation;
import com.brirelio.pro.migration.model.MigrationContactDetails;
import com.brirelio.pro.migration.model.MigrationDateAndPlaceOfBirth;
import com.brirelio.pro.migration.model.MigrationDocument;
import com.brirelio.pro.migration.model.MigrationGroupHeader;
import com.brirelio.pro.migration.model.MigrationIdEntry;
import com.brirelio.pro.migration.model.MigrationMonetaryAmount;
import com.brirelio.pro.migration.model.MigrationNamedValue;
import com.brirelio.pro.migration.model.MigrationParty;
import com.brirelio.pro.migration.model.MigrationPartyIdentification;
import com.brirelio.pro.migration.model.MigrationPaymentGroup;
import com.brirelio.pro.migration.model.MigrationPaymentTypeInfo;
import com.brirelio.pro.migration.model.MigrationTransaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Target compliance for the SEPA Credit Transfer conversion of pain.001.001.02/03 to
 * pain.001.001.09.
 *
 * <p>Given an extraction result it derives the conversion Plan: one payment information
 * identifier per group (the source value, or a derived one when the optional v02 PmtInfId is
 * absent), the effective batch booking per group (a v02 header value is distributed to every
 * group), authorisation codes carried as proprietary, a clearing channel that the target cannot
 * hold, required target data, SEPA amount / currency / service-level / charge-bearer checks and
 * identifier-arm and contact-detail handling on every party. It never repairs a value.
 */
final class Pain09TargetMapper {

    private static final String SEPA = "SEPA";
    private static final String SLEV = "SLEV";
    private static final String EUR = "EUR";
    /** Max35Text, the length of PmtInfId in both pain.001.001.09 and pain.008.001.08. */
    private static final int MAX_ID_LENGTH = 35;

    /** Authorisation codes the target writes as {@code Cd}; the writer puts anything else in Prtry. */
    private static final Set<String> AUTHORISATION_CODES = new HashSet<>(Arrays.asList(
            "AUTH", "FDET", "FSUM", "ILEV"));

    /** The Credit Transfer target facts. */
    static final class Plan {
        final boolean eligible;
        final List<MigrationConversionFinding> findings;
        /** Exactly one per group, in group order. */
        final List<String> resolvedPaymentInformationIds;
        /** One per group, in group order; null means BtchBookg is omitted. */
        final List<Boolean> effectiveBatchBooking;
        final int recomputedTransactionCount;
        final BigDecimal recomputedControlSum;

        private Plan(boolean eligible, List<MigrationConversionFinding> findings,
                List<String> resolvedPaymentInformationIds, List<Boolean> effectiveBatchBooking,
                int recomputedTransactionCount, BigDecimal recomputedControlSum) {
            this.eligible = eligible;
            this.findings = findings;
            this.resolvedPaymentInformationIds = resolvedPaymentInformationIds;
            this.effectiveBatchBooking = effectiveBatchBooking;
            this.recomputedTransactionCount = recomputedTransactionCount;
            this.recomputedControlSum = recomputedControlSum;
        }
    }

    Plan audit(MigrationExtractionResult extraction) {
        List<MigrationConversionFinding> findings = new ArrayList<MigrationConversionFinding>();
        MigrationDocument doc = extraction.getDocument();
        MigrationGroupHeader header = doc.getGroupHeader();
        MigrationSourceLocation docLoc = MigrationSourceLocation.document();

        requirePresent(!isBlank(header.getMessageId()), findings, docLoc,
                "The message identification (MsgId) is required for the target.");
        requirePresent(!isBlank(header.getCreationDateTime()), findings, docLoc,
                "The creation date and time (CreDtTm) is required for the target.");
        requirePresent(header.getInitiatingParty() != null, findings, docLoc,
                "The initiating party (InitgPty) is required for the target.");
        auditParty(header.getInitiatingParty(), findings, docLoc);

        for (String authorisation : header.getAuthorisations()) {
            // Same exact, case-sensitive match as the writer, so the finding names exactly the
            // values that end up in Authstn/Prtry.
            if (!isBlank(authorisation) && !AUTHORISATION_CODES.contains(authorisation)) {
                findings.add(MigrationConversionFinding.normalized(
                        MigrationConversionFindingCode.AUTHORISATION_AS_PROPRIETARY,
                        "A group-header authorisation that is not an ISO code was carried as a "
                        + "proprietary authorisation (Authstn/Prtry).", docLoc));
            }
        }

        List<String> resolvedIds = new ArrayList<String>();
        List<Boolean> batchBooking = new ArrayList<Boolean>();
        Set<String> usedIds = new HashSet<String>();
        boolean headerBatchBookingDistributed = false;
        int groupIndex = 0;

        // Group indexes are 1-based, and every group adds exactly one id and one batch-booking
        // entry, blocked or not, so both lists line up with doc.getPaymentGroups() by position.
        for (MigrationPaymentGroup group : doc.getPaymentGroups()) {
            groupIndex++;
            MigrationSourceLocation groupLoc = MigrationSourceLocation.builder()
                    .paymentGroupIndex(groupIndex).build();
            resolvedIds.add(resolvePaymentInformationId(header.getMessageId(), group, groupIndex,
                    usedIds, findings, groupLoc));

            // A group value wins; only a group without one takes the header value (v02 keeps
            // BtchBookg in the group header).
            Boolean effective = group.getBatchBooking();
            if (effective == null && header.getBatchBooking() != null) {
                effective = header.getBatchBooking();
                headerBatchBookingDistributed = true;
            }
            batchBooking.add(effective);

            requirePresent(!isBlank(group.getPaymentMethod()), findings, groupLoc,
                    "The payment method (PmtMtd) is required for the target.");
            requirePresent(!isBlank(group.getRequestedExecutionDate()), findings, groupLoc,
                    "The requested execution date (ReqdExctnDt) is required for the target.");
            requirePresent(group.getDebtor() != null, findings, groupLoc,
                    "The debtor (Dbtr) is required for the target.");
            requirePresent(group.getDebtorAccount() != null, findings, groupLoc,
                    "The debtor account (DbtrAcct) is required for the target.");
            requirePresent(group.getDebtorAgent() != null, findings, groupLoc,
                    "The debtor agent (DbtrAgt) is required for the target.");

            auditPaymentTypeInfo(group.getPaymentTypeInfo(), findings, groupLoc);
            checkChargeBearer(group.getChargeBearer(), findings, groupLoc);
            auditParty(group.getDebtor(), findings, groupLoc);
            auditParty(group.getUltimateDebtor(), findings, groupLoc);

            for (MigrationTransaction tx : group.getTransactions()) {
                MigrationSourceLocation txLoc = MigrationSourceLocation.builder()
                        .paymentGroupIndex(groupIndex)
                        .transactionIndex(tx.getGlobalIndex())
                        .endToEndId(tx.getEndToEndId()).build();
                auditTransaction(tx, findings, txLoc);
            }
        }

        // One document-level note however many groups received the header value.
        if (headerBatchBookingDistributed) {
            findings.add(MigrationConversionFinding.normalized(
                    MigrationConversionFindingCode.HEADER_BATCH_BOOKING_DISTRIBUTED,
                    "The group-header batch booking indicator was copied to each payment "
                    + "information block, where pain.001.001.09 keeps it.", docLoc));
        }

        // Only blocking findings decide eligibility; normalizations never do.
        boolean eligible = true;
        for (MigrationConversionFinding f : findings) {
            if (f.isBlocking()) {
                eligible = false;
                break;
            }
        }
        // The document already totals every transaction and every amount that has a value.
        return new Plan(eligible, findings, resolvedIds, batchBooking,
                doc.getComputedTransactionCount(), doc.getComputedControlSum());
    }

    private void auditTransaction(MigrationTransaction tx,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        requirePresent(!isBlank(tx.getEndToEndId()), findings, loc,
                "A transaction is missing its end-to-end identification, "
                + "which is required for the target.");
        auditAmount(tx.getInstructedAmount(), findings, loc);
        auditPaymentTypeInfo(tx.getPaymentTypeInfo(), findings, loc);
        checkChargeBearer(tx.getChargeBearer(), findings, loc);
        auditParty(tx.getUltimateDebtor(), findings, loc);
        auditParty(tx.getCreditor(), findings, loc);
        auditParty(tx.getUltimateCreditor(), findings, loc);
    }

    /**
     * The writer dereferences the amount and its currency, so a missing value or currency must
     * block here.
     */
    private void auditAmount(MigrationMonetaryAmount amount,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        if (amount == null || amount.getValue() == null || amount.getValue().signum() <= 0) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.AMOUNT_INVALID,
                    "A transaction amount is missing or not strictly positive.", loc));
            return;
        }
        // A blank currency counts as not EUR; the comparison ignores case and whitespace.
        if (isBlank(amount.getCurrency()) || !EUR.equals(amount.getCurrency().trim().toUpperCase())) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.CURRENCY_NOT_EUR,
                    "A transaction amount is not in EUR; SEPA Credit Transfer is EUR-only.", loc));
        }
    }

    /**
     * pain.001.001.09 has no clearing channel, so one would be dropped silently: it blocks. An
     * absent service level is accepted, an explicit non-SEPA one (code or proprietary) is not.
     */
    private void auditPaymentTypeInfo(MigrationPaymentTypeInfo pti,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        if (pti == null) {
            return;
        }
        if (!isBlank(pti.getClearingChannel())) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.CLEARING_CHANNEL_UNSUPPORTED,
                    "A clearing channel (ClrChanl) is present; pain.001.001.09 has no place "
                    + "for it, so it cannot be carried over.", loc));
        }
        String code = pti.getServiceLevelCode();
        boolean sepa = !isBlank(code) && SEPA.equals(code.trim().toUpperCase());
        if (!sepa && (!isBlank(code) || !isBlank(pti.getServiceLevelProprietary()))) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.SERVICE_LEVEL_NOT_SEPA,
                    "A service level other than SEPA is declared; "
                    + "only SvcLvl/Cd=SEPA is accepted.", loc));
        }
    }

    private void checkChargeBearer(String chargeBearer,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        if (!isBlank(chargeBearer) && !SLEV.equals(chargeBearer.trim().toUpperCase())) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.CHARGE_BEARER_UNSUPPORTED,
                    "A charge bearer other than SLEV was present; SEPA Credit Transfer "
                    + "requires SLEV or no charge bearer.", loc));
        }
    }

    private void requirePresent(boolean present, List<MigrationConversionFinding> findings,
            MigrationSourceLocation loc, String message) {
        if (!present) {
            findings.add(MigrationConversionFinding.blocking(
                    MigrationConversionFindingCode.MISSING_REQUIRED_TARGET_DATA,
                    message, loc));
        }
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
                IdentifierArmMapping.Arm arm = IdentifierArmMapping.classify(id.getKind(), entry);
                if (arm.blocking) {
                    findings.add(MigrationConversionFinding.blocking(
                            MigrationConversionFindingCode.IDENTIFIER_SCHEME_UNSUPPORTED,
                            "A party identification arm (" + safeLabel(arm.schemeLabel)
                                    + ") has no verified deterministic pain.001.001.09 "
                                    + "representation.", loc));
                } else if (arm.normalized) {
                    findings.add(MigrationConversionFinding.normalized(
                            MigrationConversionFindingCode.IDENTIFIER_SCHEME_MAPPED,
                            "A party identification arm (" + safeLabel(arm.schemeLabel)
                                    + ") was mapped to a standard target identification scheme.",
                            loc));
                }
            }
            MigrationDateAndPlaceOfBirth b = id.getDateAndPlaceOfBirth();
            if (b != null && (isBlank(b.getBirthDate()) || isBlank(b.getCityOfBirth())
                    || isBlank(b.getCountryOfBirth()))) {
                findings.add(MigrationConversionFinding.blocking(
                        MigrationConversionFindingCode.MISSING_REQUIRED_TARGET_DATA,
                        "A private party's date and place of birth is incomplete; "
                        + "the target requires birth date, city and country together.", loc));
            }
        }
        auditContact(party.getContactDetails(), findings, loc);
    }

    private void auditContact(MigrationContactDetails contact,
            List<MigrationConversionFinding> findings, MigrationSourceLocation loc) {
        if (contact == null) {
            return;
        }
        for (MigrationNamedValue entry : contact.getEntries()) {
            if (!MigrationContactDetails.WRITABLE.contains(entry.getName())) {
                findings.add(MigrationConversionFinding.blocking(
                        MigrationConversionFindingCode.CONTACT_DETAIL_UNSUPPORTED,
                        "A contact-detail element (" + safeLabel(entry.getName())
                                + ") has no deterministic pain.001.001.09 representation.", loc));
            }
        }
    }

    /**
     * Keeps a non-blank source identifier verbatim (v03 requires one); derives one for a group
     * without it (v02 PmtInfId is optional) and records that as a normalization.
     */
    private String resolvePaymentInformationId(String messageId, MigrationPaymentGroup group,
            int groupIndex, Set<String> usedIds, List<MigrationConversionFinding> findings,
            MigrationSourceLocation loc) {
        String existing = group.getPaymentInformationId();
        if (!isBlank(existing)) {
            usedIds.add(existing);
            return existing;
        }
        String derived = derivePaymentInformationId(messageId, groupIndex, usedIds);
        usedIds.add(derived);
        findings.add(MigrationConversionFinding.normalized(
                MigrationConversionFindingCode.PAYMENT_INFORMATION_ID_DERIVED,
                "The payment information block had no identification (PmtInfId); \""
                + derived + "\" was derived from the message identification.", loc));
        return derived;
    }

    /**
     * Derives a payment information identifier of at most 35 characters from the message id and
     * the 1-based group index, e.g. {@code MSG-1}. The message id is shortened to make room for
     * the suffix; when the result is already in {@code usedIds} a counter is appended
     * ({@code MSG-1-2}, {@code MSG-1-3}, ...). The same input always gives the same id.
     */
    static String derivePaymentInformationId(String messageId, int groupIndex, Set<String> usedIds) {
        String base = isBlank(messageId) ? "PMTINF" : messageId.trim();
        String suffix = "-" + groupIndex;
        String candidate = fit(base, suffix);
        for (int n = 2; usedIds.contains(candidate); n++) {
            candidate = fit(base, suffix + "-" + n);
        }
        return candidate;
    }

    private static String fit(String base, String suffix) {
        int room = MAX_ID_LENGTH - suffix.length();
        return (base.length() > room ? base.substring(0, room) : base) + suffix;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String safeLabel(String s) {
        return s == null ? "unknown" : s;
    }
}
