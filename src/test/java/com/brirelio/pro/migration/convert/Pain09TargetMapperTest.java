/*
 * Checks Pain09TargetMapper.audit, which reads an extracted pain.001.001.03 document and returns a
 * Plan. The Plan says whether the document can be converted and lists the findings in the order
 * raised. It also gives one resolved payment-information id and one effective batch-booking value
 * per group, plus a recomputed transaction count and control sum. The helpers build a complete
 * header and group by default, so each test varies only the fields it examines. Finding codes are
 * compared as exact ordered lists, so reordering the mapper's checks breaks these tests.
 */
package com.brirelio.pro.migration.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.pro.migration.extract.MigrationExtractionResult;
import com.brirelio.pro.migration.model.MigrationAccount;
import com.brirelio.pro.migration.model.MigrationAgent;
import com.brirelio.pro.migration.model.MigrationContactDetails;
import com.brirelio.pro.migration.model.MigrationDocument;
import com.brirelio.pro.migration.model.MigrationGroupHeader;
import com.brirelio.pro.migration.model.MigrationMonetaryAmount;
import com.brirelio.pro.migration.model.MigrationNamedValue;
import com.brirelio.pro.migration.model.MigrationParty;
import com.brirelio.pro.migration.model.MigrationPaymentGroup;
import com.brirelio.pro.migration.model.MigrationPaymentTypeInfo;
import com.brirelio.pro.migration.model.MigrationTransaction;
import com.brirelio.pro.schema.SepaSchema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules that decide what the pain.001.001.09 conversion carries, changes or blocks. */
class Pain09TargetMapperTest {

    @Test
    void carriesSourceIdsBatchBookingAndIsoAuthorisationsAndTotalsAllAmounts() {
        // The group's batch booking is FALSE while the header's is TRUE.
        MigrationPaymentGroup group = group("PMT-1", Boolean.FALSE, null,
                tx("E1", amount("10.50", "EUR"), null), tx("E2", amount("4.25", "EUR"), null));
        // "AUTH" is carried without a finding, unlike the "XBANK" value in the next test.
        Pain09TargetMapper.Plan plan = audit(header(Boolean.TRUE, "AUTH"), group);

        assertTrue(plan.eligible);
        assertTrue(plan.findings.isEmpty(), "nothing was changed or blocked");
        assertEquals(Arrays.asList("PMT-1"), plan.resolvedPaymentInformationIds);
        // The group's own value wins over the header value.
        assertEquals(Arrays.asList(Boolean.FALSE), plan.effectiveBatchBooking);
        assertEquals(2, plan.recomputedTransactionCount);
        // 10.50 + 4.25 = 14.75; BigDecimal.equals also compares scale, so the sum must keep two
        // decimal places.
        assertEquals(new BigDecimal("14.75"), plan.recomputedControlSum);
    }

    @Test
    void derivesMissingIdsDistributesHeaderBatchBookingAndCarriesOtherAuthorisationsAsProprietary() {
        MigrationPaymentGroup explicit = group("MSG-2", null, null, tx("E1", amount("1", "EUR"), null));
        // A blank id counts as missing and is derived.
        MigrationPaymentGroup withoutId = group(" ", null, null, tx("E2", amount("2", "EUR"), null));
        Pain09TargetMapper.Plan plan = audit(header(Boolean.TRUE, "XBANK"), explicit, withoutId);

        assertTrue(plan.eligible);
        // The derived id avoids the id an earlier group already uses.
        assertEquals(Arrays.asList("MSG-2", "MSG-2-2"), plan.resolvedPaymentInformationIds);
        assertEquals(Arrays.asList(Boolean.TRUE, Boolean.TRUE), plan.effectiveBatchBooking);
        // One finding per change: the non-ISO authorisation, the derived id, and the header batch
        // booking copied to the groups.
        assertEquals(Arrays.asList(
                MigrationConversionFindingCode.AUTHORISATION_AS_PROPRIETARY,
                MigrationConversionFindingCode.PAYMENT_INFORMATION_ID_DERIVED,
                MigrationConversionFindingCode.HEADER_BATCH_BOOKING_DISTRIBUTED), codes(plan));

        // Derived ids stay within Max35Text and are deterministic; no header value means omit.
        String longId = "X".repeat(40);
        String derived = Pain09TargetMapper.derivePaymentInformationId(longId, 12, new HashSet<String>());
        // The base is cut to 32 characters so that the 32 + 3 = 35-character result fits
        // Max35Text.
        assertEquals("X".repeat(32) + "-12", derived);
        // With no base, the derived id falls back to the PMTINF prefix.
        assertEquals("PMTINF-1", Pain09TargetMapper.derivePaymentInformationId(null, 1, new HashSet<String>()));
        // With no batch booking in the header or the group, the slot holds null, meaning the
        // element is left out.
        assertEquals(Collections.singletonList(null),
                audit(header(null), group("P", null, null, tx("E", amount("1", "EUR"), null)))
                        .effectiveBatchBooking);
    }

    @Test
    void blocksWhatPain00109CannotHoldOrSepaForbids() {
        MigrationPaymentTypeInfo clearing = MigrationPaymentTypeInfo.builder()
                .serviceLevelCode("SEPA").clearingChannel("RTGS").build();
        MigrationPaymentTypeInfo urgent = MigrationPaymentTypeInfo.builder().serviceLevelCode("URGP").build();
        MigrationParty faxed = MigrationParty.builder().name("Bob").contactDetails(
                new MigrationContactDetails(Arrays.asList(new MigrationNamedValue("PhneNb", "+49-1"),
                        new MigrationNamedValue("Xtra", "x")))).build();
        // Has no amount at all, which raises AMOUNT_INVALID.
        MigrationTransaction noAmount = MigrationTransaction.builder().endToEndId("E1").build();
        MigrationTransaction usd = tx("E2", amount("5", "USD"), urgent);
        // Negative amount and no end-to-end id; the creditor's contact details hold one phone
        // number and one "Xtra" entry.
        MigrationTransaction noE2e = MigrationTransaction.builder().instructedAmount(amount("-1", "EUR"))
                .creditor(faxed).build();
        MigrationPaymentGroup group = group("P", null, clearing, noAmount, usd, noE2e);

        Pain09TargetMapper.Plan plan = audit(header(null), group);

        assertFalse(plan.eligible);
        // Traced in order: the group's RTGS clearing channel; the missing amount; USD, then URGP
        // on the second transaction; the missing end-to-end id, the negative amount and a single
        // contact-detail finding on the third.
        assertEquals(Arrays.asList(
                MigrationConversionFindingCode.CLEARING_CHANNEL_UNSUPPORTED,
                MigrationConversionFindingCode.AMOUNT_INVALID,
                MigrationConversionFindingCode.CURRENCY_NOT_EUR,
                MigrationConversionFindingCode.SERVICE_LEVEL_NOT_SEPA,
                MigrationConversionFindingCode.MISSING_REQUIRED_TARGET_DATA,
                MigrationConversionFindingCode.AMOUNT_INVALID,
                MigrationConversionFindingCode.CONTACT_DETAIL_UNSUPPORTED), codes(plan));
        // Counted anyway: all three transactions, and every amount that has a value.
        assertEquals(3, plan.recomputedTransactionCount);
        // 5 + (-1) = 4; the transaction without an amount adds nothing, though it is counted among
        // the 3.
        assertEquals(new BigDecimal("4"), plan.recomputedControlSum);
        // The group still gets its id and batch-booking slot, so the lists line up.
        assertEquals(1, plan.resolvedPaymentInformationIds.size());
        assertEquals(1, plan.effectiveBatchBooking.size());

        // Missing header and debtor-side data blocks as well.
        MigrationGroupHeader bare = MigrationGroupHeader.builder().build();
        // A group with an id and one valid transaction, but no method, date, debtor, debtor
        // account or debtor agent.
        MigrationPaymentGroup empty = MigrationPaymentGroup.builder().paymentInformationId("P")
                .transactions(Arrays.asList(tx("E", amount("1", "EUR"), null))).build();
        Pain09TargetMapper.Plan missing = audit(bare, empty);
        assertFalse(missing.eligible);
        assertEquals(8, missing.findings.size(), "MsgId, CreDtTm, InitgPty, PmtMtd, ReqdExctnDt, "
                + "Dbtr, DbtrAcct and DbtrAgt");
        assertTrue(codes(missing).stream()
                .allMatch(c -> c == MigrationConversionFindingCode.MISSING_REQUIRED_TARGET_DATA));
    }

    private static Pain09TargetMapper.Plan audit(MigrationGroupHeader header, MigrationPaymentGroup... groups) {
        // Every document is declared pain.001.001.03, the source version the mapper converts from.
        MigrationDocument doc = MigrationDocument.builder().sourceSchema(SepaSchema.PAIN_001_001_03)
                .groupHeader(header).paymentGroups(Arrays.asList(groups)).build();
        return new Pain09TargetMapper().audit(MigrationExtractionResult.extracted("t.xml",
                SepaSchema.PAIN_001_001_03, doc, null));
    }

    private static MigrationGroupHeader header(Boolean batchBooking, String... authorisations) {
        // Everything the target requires in the header is filled; authorisations is empty when
        // none are passed.
        return MigrationGroupHeader.builder().messageId("MSG").creationDateTime("2025-01-10T10:00:00")
                .batchBooking(batchBooking).authorisations(Arrays.asList(authorisations))
                .initiatingParty(MigrationParty.builder().name("Acme").build()).build();
    }

    private static MigrationPaymentGroup group(String id, Boolean batchBooking,
            MigrationPaymentTypeInfo pti, MigrationTransaction... txs) {
        // Fills every required group field, so only the fields a test passes in can raise
        // findings.
        return MigrationPaymentGroup.builder().paymentInformationId(id).paymentMethod("TRF")
                .batchBooking(batchBooking).paymentTypeInfo(pti).requestedExecutionDate("2025-01-15")
                .debtor(MigrationParty.builder().name("Acme").build())
                .debtorAccount(MigrationAccount.builder().iban("DE89370400440532013000").build())
                .debtorAgent(MigrationAgent.builder().bic("COBADEFFXXX").build())
                .transactions(Arrays.asList(txs)).build();
    }

    private static MigrationTransaction tx(String endToEndId, MigrationMonetaryAmount amount,
            MigrationPaymentTypeInfo pti) {
        return MigrationTransaction.builder().endToEndId(endToEndId).instructedAmount(amount)
                .paymentTypeInfo(pti).build();
    }

    private static MigrationMonetaryAmount amount(String value, String currency) {
        return new MigrationMonetaryAmount(new BigDecimal(value), currency);
    }

    /**
     * Keeps the findings' order so tests can compare exact sequences.
     */
    private static List<MigrationConversionFindingCode> codes(Pain09TargetMapper.Plan plan) {
        List<MigrationConversionFindingCode> codes = new ArrayList<>();
        for (MigrationConversionFinding f : plan.findings) {
            codes.add(f.getCode());
        }
        return codes;
    }
}
