/*
 * Serializes a direct-debit document to pain.008.001.08 XML. Elements are written with StAX into
 * an in-memory buffer, which is pretty-printed and then written to the target file as UTF-8. write
 * pairs each source group, by position, with the PmtInfId resolved in the Pain08TargetMapper plan,
 * and takes the header totals from that plan, while each PmtInf computes its own totals from its
 * transactions. The private helpers follow the schema's element order: group header, then per
 * group the payment instruction, its transactions, the DrctDbtTx with mandate and amendment, and
 * PmtTpInf at both group and transaction level. Element and party writing is delegated to a shared
 * ModernIso20022WriterSupport bound to the same namespace.
 */
package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.model.MigrationAuthorisation;
import com.brirelio.pro.migration.model.MigrationDirectDebitDocument;
import com.brirelio.pro.migration.model.MigrationDirectDebitGroup;
import com.brirelio.pro.migration.model.MigrationDirectDebitGroupHeader;
import com.brirelio.pro.migration.model.MigrationDirectDebitTransaction;
import com.brirelio.pro.migration.model.MigrationMandate;
import com.brirelio.pro.migration.model.MigrationMandateAmendment;
import com.brirelio.pro.migration.model.MigrationPaymentTypeInfo;
import com.brirelio.pro.migration.model.MigrationRegulatoryReporting;
import com.brirelio.pro.migration.model.MigrationSequenceType;
import com.brirelio.pro.schema.SepaSchema;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Deterministic pain.008.001.08 XML serializer.
 *
 * <h2>Controlled serialization</h2>
 * Emits the document:
 * <ul>
 *   <li><strong>Multiple {@code PmtInf}</strong> — one per source group;
 *       every {@code PmtInfId} comes from the {@link Pain08TargetMapper}
 *       plan.</li>
 *   <li><strong>Computed Group Header totals</strong> — {@code NbOfTxs} /
 *       {@code CtrlSum} are taken from the plan's recomputed totals; the
 *       {@code PmtInf} totals are computed from its transactions.</li>
 *   <li><strong>Transformed local instrument</strong> — legacy {@code COR1}
 *       is normalised to the canonical {@code CORE}; other values pass
 *       unchanged.</li>
 *   <li><strong>Block order</strong> — the {@code CdtrSchmeId} lives inside
 *       the {@code PmtInf} (after {@code ChrgBr}), never under
 *       {@code Document}.</li>
 * </ul>
 */
final class MigrationPain08Writer implements MigrationDirectDebitTargetWriter {

    /**
     * Every element below is written in this one namespace, taken from the schema constant so that
     * writer and schema cannot disagree.
     */
    private static final String NS = SepaSchema.PAIN_008_001_08.getNamespaceUri();

    /**
     * Holds no per-call data; it is built once with the namespace and reused by every write call
     * for simple elements, parties, agents, accounts, remittance and regulatory reporting.
     */
    private final ModernIso20022WriterSupport support = new ModernIso20022WriterSupport(NS);

    /**
     * Serializes {@code document} to {@code target} (UTF-8, pretty-printed).
     *
     * @param plan target plan holding one resolved {@code PmtInfId} per group,
     *             in group order, and the recomputed header totals
     */
    @Override
    public void write(MigrationDirectDebitDocument document, Pain08TargetMapper.Plan plan, Path target)
            throws Exception {
        // The XML is built in memory first, so Files.write is only reached once serialization and
        // pretty-printing have both succeeded; an exception before that point leaves the target
        // untouched.
        StringWriter buffer = new StringWriter();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = factory.createXMLStreamWriter(buffer);
        try {
            // setDefaultNamespace must come before the first start element so that StAX writes
            // unprefixed names; writeDefaultNamespace then emits the xmlns declaration on Document
            // itself.
            writer.writeStartDocument("UTF-8", "1.0");
            writer.setDefaultNamespace(NS);
            writer.writeStartElement(NS, "Document");
            writer.writeDefaultNamespace(NS);
            writer.writeStartElement(NS, "CstmrDrctDbtInitn");
            writeGroupHeader(writer, document, plan);
            // The index ties the n-th group to the n-th plan ID, so the plan list must hold at
            // least one entry per group, in the same order; a shorter list makes get throw
            // IndexOutOfBoundsException.
            int groupIndex = 0;
            for (MigrationDirectDebitGroup group : document.getGroups()) {
                writePaymentInstruction(writer, group, plan.resolvedPaymentInformationIds.get(groupIndex));
                groupIndex++;
            }
            writer.writeEndElement(); // CstmrDrctDbtInitn
            writer.writeEndElement(); // Document
            writer.writeEndDocument();
        } finally {
            // Flush and close run in finally so the stream writer is released even when an element
            // write throws; the exception still propagates and no file is written.
            writer.flush();
            writer.close();
        }
        String xml = ModernIso20022WriterSupport.prettyPrint(buffer.toString());
        // Files.write with no open options creates the file or truncates an existing one.
        Files.write(target, xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes children in the GrpHdr schema sequence: MsgId, CreDtTm, any Authstn entries, NbOfTxs,
     * CtrlSum, InitgPty, FwdgAgt.
     */
    private void writeGroupHeader(XMLStreamWriter writer, MigrationDirectDebitDocument doc,
                                  Pain08TargetMapper.Plan plan) throws Exception {
        MigrationDirectDebitGroupHeader header = doc.getGroupHeader();
        writer.writeStartElement(NS, "GrpHdr");
        support.el(writer, "MsgId", header.getMessageId());
        support.el(writer, "CreDtTm", header.getCreationDateTime());
        // One Authstn per authorisation, in list order; isCode chooses between Cd and Prtry, so
        // exactly one of the two is emitted per entry.
        for (MigrationAuthorisation authorisation : header.getAuthorisations()) {
            writer.writeStartElement(NS, "Authstn");
            if (authorisation.isCode()) {
                support.el(writer, "Cd", authorisation.getCode());
            } else {
                support.el(writer, "Prtry", authorisation.getProprietary());
            }
            writer.writeEndElement();
        }
        // Header totals are not recounted here; they come from the plan, which must therefore
        // match the groups being written.
        support.el(writer, "NbOfTxs", Integer.toString(plan.recomputedTransactionCount));
        support.el(writer, "CtrlSum", plainDecimal(plan.recomputedControlSum));
        support.writeParty(writer, "InitgPty", header.getInitiatingParty());
        support.writeAgent(writer, "FwdgAgt", header.getForwardingAgent());
        writer.writeEndElement();
    }

    private void writePaymentInstruction(XMLStreamWriter writer, MigrationDirectDebitGroup group,
                                         String resolvedPmtInfId) throws Exception {
        writer.writeStartElement(NS, "PmtInf");
        support.el(writer, "PmtInfId", resolvedPmtInfId);
        support.el(writer, "PmtMtd", group.getPaymentMethod());
        // A null batch-booking flag omits BtchBookg entirely rather than defaulting it to false.
        if (group.getBatchBooking() != null) {
            support.el(writer, "BtchBookg", group.getBatchBooking() ? "true" : "false");
        }
        // Unlike the header, these totals are derived from this group alone: two transactions of
        // 10.00 and 5.50 give NbOfTxs 2 and CtrlSum 15.50.
        support.el(writer, "NbOfTxs", Integer.toString(group.getTransactions().size()));
        support.el(writer, "CtrlSum", plainDecimal(groupControlSum(group)));
        // Group-level PmtTpInf, using the same rules as the transaction-level call in
        // writeTransaction.
        writePaymentTypeInfo(writer, group.getPaymentTypeInfo(),
                group.getSequenceType(), group.getSequenceTypeCode());
        support.el(writer, "ReqdColltnDt", group.getRequestedCollectionDate());
        support.writeParty(writer, "Cdtr", group.getCreditor());
        support.writeAccount(writer, "CdtrAcct", group.getCreditorAccount());
        support.writeAgent(writer, "CdtrAgt", group.getCreditorAgent());
        support.writeAccount(writer, "CdtrAgtAcct", group.getCreditorAgentAccount());
        support.writeParty(writer, "UltmtCdtr", group.getUltimateCreditor());
        support.el(writer, "ChrgBr", group.getChargeBearer());
        // CdtrSchmeId lives HERE (inside PmtInf) — never at Document level.
        support.writeParty(writer, "CdtrSchmeId", group.getCreditorSchemeId());
        for (MigrationDirectDebitTransaction tx : group.getTransactions()) {
            writeTransaction(writer, tx);
        }
        writer.writeEndElement();
    }

    /**
     * Writes DrctDbtTxInf in schema order: PmtId, PmtTpInf, InstdAmt, ChrgBr, DrctDbtTx, parties
     * and agents, InstrForCdtrAgt, Purp, RgltryRptg, RmtInf.
     */
    private void writeTransaction(XMLStreamWriter writer, MigrationDirectDebitTransaction tx) throws Exception {
        writer.writeStartElement(NS, "DrctDbtTxInf");
        writer.writeStartElement(NS, "PmtId");
        support.el(writer, "InstrId", tx.getInstructionId());
        support.el(writer, "EndToEndId", tx.getEndToEndId());
        writer.writeEndElement();
        writePaymentTypeInfo(writer, tx.getPaymentTypeInfo(),
                tx.getSequenceType(), tx.getSequenceTypeCode());
        writer.writeStartElement(NS, "InstdAmt");
        // The currency becomes the Ccy attribute and the value the element text, so this line
        // dereferences the instructed amount directly.
        writer.writeAttribute("Ccy", tx.getInstructedAmount().getCurrency());
        writer.writeCharacters(plainDecimal(tx.getInstructedAmount().getValue()));
        writer.writeEndElement();
        support.el(writer, "ChrgBr", tx.getChargeBearer());
        writeDirectDebitTransaction(writer, tx);
        support.writeParty(writer, "UltmtCdtr", tx.getUltimateCreditor());
        support.writeAgent(writer, "DbtrAgt", tx.getDebtorAgent());
        support.writeAccount(writer, "DbtrAgtAcct", tx.getDebtorAgentAccount());
        support.writeParty(writer, "Dbtr", tx.getDebtor());
        support.writeAccount(writer, "DbtrAcct", tx.getDebtorAccount());
        support.writeParty(writer, "UltmtDbtr", tx.getUltimateDebtor());
        support.el(writer, "InstrForCdtrAgt", tx.getInstructionForCreditorAgent());
        // Purp is written only when a code or a proprietary value is present; when both are
        // present only Cd is written.
        if (!isBlank(tx.getPurposeCode()) || !isBlank(tx.getPurposeProprietary())) {
            writer.writeStartElement(NS, "Purp");
            if (!isBlank(tx.getPurposeCode())) {
                support.el(writer, "Cd", tx.getPurposeCode());
            } else {
                support.el(writer, "Prtry", tx.getPurposeProprietary());
            }
            writer.writeEndElement();
        }
        // One regulatory-reporting block per list entry, in list order.
        for (MigrationRegulatoryReporting rr : tx.getRegulatoryReporting()) {
            support.writeRegulatoryReporting(writer, rr);
        }
        support.writeRemittance(writer, tx.getRemittance());
        writer.writeEndElement();
    }

    /** Emits the {@code DrctDbtTx} block iff any of its fields is set. */
    private void writeDirectDebitTransaction(XMLStreamWriter writer, MigrationDirectDebitTransaction tx)
            throws Exception {
        // Builds the three presence checks first, because DrctDbtTx has no content of its own and
        // must be dropped when all of its parts are absent.
        MigrationMandate mandate = tx.getMandate();
        boolean hasCdtrSchmeId = tx.getCreditorSchemeId() != null;
        boolean hasPreNtfctn = !isBlank(tx.getPreNotificationId())
                || !isBlank(tx.getPreNotificationDate());
        // Returns without writing anything when there is no mandate, no scheme ID, and both
        // pre-notification values are blank.
        if (mandate == null && !hasCdtrSchmeId && !hasPreNtfctn) {
            return;
        }
        writer.writeStartElement(NS, "DrctDbtTx");
        if (mandate != null) {
            writeMandate(writer, mandate);
        }
        // The transaction-level CdtrSchmeId sits inside DrctDbtTx, after MndtRltdInf, separate
        // from the one written in PmtInf.
        support.writeParty(writer, "CdtrSchmeId", tx.getCreditorSchemeId());
        support.el(writer, "PreNtfctnId", tx.getPreNotificationId());
        support.el(writer, "PreNtfctnDt", tx.getPreNotificationDate());
        writer.writeEndElement();
    }

    /**
     * Writes MndtRltdInf in schema order, with the amendment details between AmdmntInd and
     * ElctrncSgntr.
     */
    private void writeMandate(XMLStreamWriter writer, MigrationMandate mandate) throws Exception {
        writer.writeStartElement(NS, "MndtRltdInf");
        support.el(writer, "MndtId", mandate.getMandateId());
        support.el(writer, "DtOfSgntr", mandate.getDateOfSignature());
        // A null indicator omits AmdmntInd; a false one is written explicitly as "false".
        if (mandate.getAmendmentIndicator() != null) {
            support.el(writer, "AmdmntInd", mandate.getAmendmentIndicator() ? "true" : "false");
        }
        MigrationMandateAmendment amendment = mandate.getAmendment();
        // AmdmntInfDtls is skipped both for a null amendment and for one whose isEmpty reports no
        // content.
        if (amendment != null && !amendment.isEmpty()) {
            writeAmendment(writer, amendment);
        }
        support.el(writer, "ElctrncSgntr", mandate.getElectronicSignature());
        support.el(writer, "FrstColltnDt", mandate.getFirstCollectionDate());
        support.el(writer, "FnlColltnDt", mandate.getFinalCollectionDate());
        writeFrequency(writer, "Frqcy", mandate.getFrequencyCode());
        writer.writeEndElement();
    }

    private void writeAmendment(XMLStreamWriter writer, MigrationMandateAmendment am) throws Exception {
        writer.writeStartElement(NS, "AmdmntInfDtls");
        support.el(writer, "OrgnlMndtId", am.getOriginalMandateId());
        support.writeParty(writer, "OrgnlCdtrSchmeId", am.getOriginalCreditorSchemeId());
        support.writeAgent(writer, "OrgnlCdtrAgt", am.getOriginalCreditorAgent());
        support.writeAccount(writer, "OrgnlCdtrAgtAcct", am.getOriginalCreditorAgentAccount());
        support.writeParty(writer, "OrgnlDbtr", am.getOriginalDebtor());
        support.writeAccount(writer, "OrgnlDbtrAcct", am.getOriginalDebtorAccount());
        support.writeAgent(writer, "OrgnlDbtrAgt", am.getOriginalDebtorAgent());
        support.writeAccount(writer, "OrgnlDbtrAgtAcct", am.getOriginalDebtorAgentAccount());
        support.el(writer, "OrgnlFnlColltnDt", am.getOriginalFinalCollectionDate());
        // The original frequency uses the same Tp wrapper as the current frequency, under the
        // OrgnlFrqcy name.
        writeFrequency(writer, "OrgnlFrqcy", am.getOriginalFrequencyCode());
        writer.writeEndElement();
    }

    /**
     * Shared by Frqcy and OrgnlFrqcy: a blank code writes nothing, otherwise the code is nested as
     * the wrapper's single Tp child.
     */
    private void writeFrequency(XMLStreamWriter writer, String element, String frequencyCode) throws Exception {
        if (isBlank(frequencyCode)) {
            return;
        }
        writer.writeStartElement(NS, element);
        support.el(writer, "Tp", frequencyCode);
        writer.writeEndElement();
    }

    /**
     * Emits {@code PmtTpInf}. Elements are written in the order
     * {@code InstrPrty}, {@code SvcLvl}, {@code LclInstrm}, {@code SeqTp},
     * {@code CtgyPurp}.
     *
     * <p>The whole wrapper is omitted when there is no non-empty payment type
     * information and no sequence type. A legacy {@code COR1} instrument is
     * normalised to the canonical {@code CORE}; no other value is rewritten.
     */
    private void writePaymentTypeInfo(XMLStreamWriter writer, MigrationPaymentTypeInfo pti,
                                      MigrationSequenceType sequenceType, String sequenceTypeCode)
            throws Exception {
        // Payment type info counts only when it is non-null and not empty; a sequence type alone
        // is still enough to emit the wrapper.
        boolean hasPti = pti != null && !pti.isEmpty();
        String seqTp = resolveSequenceType(sequenceType, sequenceTypeCode);
        if (!hasPti && seqTp == null) {
            return;
        }
        writer.writeStartElement(NS, "PmtTpInf");
        if (hasPti) {
            support.el(writer, "InstrPrty", pti.getInstructionPriority());
            // Code wins over proprietary: with both present only Cd is written, and with only the
            // proprietary value the element holds Prtry.
            if (!isBlank(pti.getServiceLevelCode()) || !isBlank(pti.getServiceLevelProprietary())) {
                writer.writeStartElement(NS, "SvcLvl");
                if (!isBlank(pti.getServiceLevelCode())) {
                    support.el(writer, "Cd", pti.getServiceLevelCode());
                } else {
                    support.el(writer, "Prtry", pti.getServiceLevelProprietary());
                }
                writer.writeEndElement();
            }
            if (!isBlank(pti.getLocalInstrumentCode()) || !isBlank(pti.getLocalInstrumentProprietary())) {
                writer.writeStartElement(NS, "LclInstrm");
                if (!isBlank(pti.getLocalInstrumentCode())) {
                    // Legacy COR1 (trimmed, any case) normalised to the
                    // canonical CORE; other codes are written unchanged.
                    support.el(writer, "Cd", normalizeLocalInstrument(pti.getLocalInstrumentCode()));
                } else {
                    support.el(writer, "Prtry", pti.getLocalInstrumentProprietary());
                }
                writer.writeEndElement();
            }
        }
        // SeqTp follows LclInstrm and precedes CtgyPurp whether or not payment type info exists;
        // here seqTp is null only when payment type info is present.
        support.el(writer, "SeqTp", seqTp);
        // The hasPti guard is required because pti may be null when the wrapper exists only for
        // the sequence type.
        if (hasPti && (!isBlank(pti.getCategoryPurposeCode()) || !isBlank(pti.getCategoryPurposeProprietary()))) {
            writer.writeStartElement(NS, "CtgyPurp");
            if (!isBlank(pti.getCategoryPurposeCode())) {
                support.el(writer, "Cd", pti.getCategoryPurposeCode());
            } else {
                support.el(writer, "Prtry", pti.getCategoryPurposeProprietary());
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    /**
     * The emitted {@code SeqTp}: the decided sequence type governs, the trimmed
     * raw code is the fallback; {@code null} when neither is present.
     */
    private static String resolveSequenceType(MigrationSequenceType sequenceType, String sequenceTypeCode) {
        // The decided enum wins over the raw code: with a null enum, a raw " FRST " yields "FRST",
        // and a blank or null raw code yields null.
        if (sequenceType != null) {
            return sequenceType.name();
        }
        return isBlank(sequenceTypeCode) ? null : sequenceTypeCode.trim();
    }

    /** Legacy {@code COR1} → canonical {@code CORE}; every other value untouched. */
    private static String normalizeLocalInstrument(String code) {
        // Matching trims and upper-cases, so " cor1 " becomes "CORE"; a code that does not match
        // is returned as given, without trimming, and null returns null.
        if (code != null && "COR1".equals(code.trim().toUpperCase())) {
            return "CORE";
        }
        return code;
    }

    /**
     * Starts at zero and skips transactions with no amount or no value, so an empty group sums to
     * 0 and amounts 3.10 plus 2.00 give 5.10.
     */
    private static java.math.BigDecimal groupControlSum(MigrationDirectDebitGroup group) {
        java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
        for (MigrationDirectDebitTransaction tx : group.getTransactions()) {
            if (tx.getInstructedAmount() != null && tx.getInstructedAmount().getValue() != null) {
                sum = sum.add(tx.getInstructedAmount().getValue());
            }
        }
        return sum;
    }

    /**
     * Both decimal formatting and blank checks delegate to the shared support, so header, PmtInf
     * and InstdAmt values all use one format.
     */
    private static String plainDecimal(java.math.BigDecimal value) {
        return ModernIso20022WriterSupport.plainDecimal(value);
    }

    private static boolean isBlank(String value) { return ModernIso20022WriterSupport.isBlank(value); }

}
