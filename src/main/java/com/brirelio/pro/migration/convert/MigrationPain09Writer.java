/*
 * Serialises a neutral migration document into a pain.001.001.09 credit transfer initiation XML
 * message using StAX. The write method streams the group header, then one PmtInf per payment group
 * with its CdtTrfTxInf children, into an in-memory buffer. Afterwards it pretty-prints the buffer
 * and writes it as UTF-8 to the target path. The plan supplies the header's NbOfTxs and CtrlSum
 * and, by group position, each PmtInfId and batch-booking flag. Group-level counts and sums are
 * instead recomputed from each group's own transactions. Elements are emitted in the order the
 * schema sequence expects, with shared helpers writing parties, agents, accounts and remittance.
 */
package com.brirelio.pro.migration.convert;

import com.brirelio.pro.migration.model.MigrationDocument;
import com.brirelio.pro.migration.model.MigrationGroupHeader;
import com.brirelio.pro.migration.model.MigrationInstructionForAgent;
import com.brirelio.pro.migration.model.MigrationPaymentGroup;
import com.brirelio.pro.migration.model.MigrationPaymentTypeInfo;
import com.brirelio.pro.migration.model.MigrationRegulatoryReporting;
import com.brirelio.pro.migration.model.MigrationTransaction;
import com.brirelio.pro.schema.SepaSchema;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a pain.001.001.09 document from the neutral
 * {@link MigrationDocument} model and a resolved
 * {@link Pain09TargetMapper.Plan}, using StAX.
 */
final class MigrationPain09Writer implements MigrationTargetWriter {

    /**
     * Every element here and in the support helper is written in this namespace, so the output
     * carries one default namespace and no prefixes.
     */
    private static final String NS = SepaSchema.PAIN_001_001_09.getNamespaceUri();

    /** Authorisation codes written as {@code Cd}; anything else goes to {@code Prtry}. */
    private static final Set<String> AUTHORISATION_CODES = new HashSet<>(
            Arrays.asList("AUTH", "FDET", "FSUM", "ILEV"));

    /**
     * A single helper instance is bound to the pain.001.001.09 namespace and reused for every
     * nested party, agent, account and remittance block.
     */
    private final ModernIso20022WriterSupport support = new ModernIso20022WriterSupport(NS);

    @Override
    public void write(MigrationDocument document, Pain09TargetMapper.Plan plan,
            Path target) throws Exception {
        // The document is built fully in memory first, so an exception during serialisation
        // propagates before Files.write runs and the target file is not touched.
        StringWriter buffer = new StringWriter();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter w = factory.createXMLStreamWriter(buffer);
        try {
            w.writeStartDocument("UTF-8", "1.0");
            // setDefaultNamespace binds the empty prefix inside the writer, while
            // writeDefaultNamespace emits the xmlns declaration on Document; both are needed for
            // unprefixed, namespaced output.
            w.setDefaultNamespace(NS);
            w.writeStartElement(NS, "Document");
            w.writeDefaultNamespace(NS);
            w.writeStartElement(NS, "CstmrCdtTrfInitn");

            writeGroupHeader(w, document, plan);

            // The position of each group in the document's list selects its entry in both plan
            // lists, so those lists must hold one entry per group in the same order.
            int groupIndex = 0;
            for (MigrationPaymentGroup group : document.getPaymentGroups()) {
                writePaymentInstruction(w, group,
                        plan.resolvedPaymentInformationIds.get(groupIndex),
                        plan.effectiveBatchBooking.get(groupIndex));
                groupIndex++;
            }

            w.writeEndElement(); // CstmrCdtTrfInitn
            w.writeEndElement(); // Document
            w.writeEndDocument();
        } finally {
            // Flush and close run even when writing fails; closing the stream writer does not
            // close the StringWriter, whose content is still read below.
            w.flush();
            w.close();
        }
        // Pretty-printing is applied to the finished string, and the bytes are encoded as UTF-8 to
        // match the encoding declared in the XML prolog.
        Files.write(target, ModernIso20022WriterSupport.prettyPrint(buffer.toString())
                .getBytes(StandardCharsets.UTF_8));
    }

    private void writeGroupHeader(XMLStreamWriter w, MigrationDocument doc,
            Pain09TargetMapper.Plan plan) throws Exception {
        MigrationGroupHeader h = doc.getGroupHeader();
        w.writeStartElement(NS, "GrpHdr");
        support.el(w, "MsgId", h.getMessageId());
        support.el(w, "CreDtTm", h.getCreationDateTime());
        // One Authstn per non-blank authorisation.
        for (String authorisation : h.getAuthorisations()) {
            if (!isBlank(authorisation)) {
                w.writeStartElement(NS, "Authstn");
                // Matching is exact and case-sensitive, so "FDET" is written as Cd while "fdet" or
                // "XYZ" is written as Prtry.
                if (AUTHORISATION_CODES.contains(authorisation)) {
                    support.el(w, "Cd", authorisation);
                } else {
                    // Out-of-set code: preserve it, never fail.
                    support.el(w, "Prtry", authorisation);
                }
                w.writeEndElement();
            }
        }
        // The header totals come from the plan rather than from summing the groups here, so they
        // reflect whatever recomputation the mapper performed.
        support.el(w, "NbOfTxs", Integer.toString(plan.recomputedTransactionCount));
        support.el(w, "CtrlSum", plainDecimal(plan.recomputedControlSum));
        support.writeParty(w, "InitgPty", h.getInitiatingParty());
        support.writeAgent(w, "FwdgAgt", h.getForwardingAgent());
        w.writeEndElement();
    }

    private void writePaymentInstruction(XMLStreamWriter w, MigrationPaymentGroup group,
            String resolvedPmtInfId, Boolean effectiveBatchBooking) throws Exception {
        w.writeStartElement(NS, "PmtInf");
        support.el(w, "PmtInfId", resolvedPmtInfId);
        support.el(w, "PmtMtd", group.getPaymentMethod());
        // A null flag omits BtchBookg entirely; otherwise the literal text true or false is
        // written.
        if (effectiveBatchBooking != null) {
            support.el(w, "BtchBookg", effectiveBatchBooking.booleanValue() ? "true" : "false");
        }
        // NbOfTxs / CtrlSum on the group are recomputed from its own transactions.
        support.el(w, "NbOfTxs", Integer.toString(group.getTransactions().size()));
        // For example, transactions of 10.50 and 2.25 give CtrlSum 12.75, and a group with no
        // transactions gives NbOfTxs 0 and CtrlSum 0.
        support.el(w, "CtrlSum", plainDecimal(groupControlSum(group)));
        writePaymentTypeInfo(w, group.getPaymentTypeInfo());
        // The ReqdExctnDt wrapper and its Dt child are written only for a non-blank date, so a
        // missing date leaves no empty wrapper.
        if (!isBlank(group.getRequestedExecutionDate())) {
            w.writeStartElement(NS, "ReqdExctnDt");
            support.el(w, "Dt", group.getRequestedExecutionDate());
            w.writeEndElement();
        }
        support.el(w, "PoolgAdjstmntDt", group.getPoolingAdjustmentDate());
        support.writeParty(w, "Dbtr", group.getDebtor());
        support.writeAccount(w, "DbtrAcct", group.getDebtorAccount());
        support.writeAgent(w, "DbtrAgt", group.getDebtorAgent());
        support.writeParty(w, "UltmtDbtr", group.getUltimateDebtor());
        support.el(w, "ChrgBr", group.getChargeBearer());
        for (MigrationTransaction tx : group.getTransactions()) {
            writeTransaction(w, tx);
        }
        w.writeEndElement();
    }

    private void writeTransaction(XMLStreamWriter w, MigrationTransaction tx) throws Exception {
        w.writeStartElement(NS, "CdtTrfTxInf");
        // PmtId: InstrId + EndToEndId.
        w.writeStartElement(NS, "PmtId");
        support.el(w, "InstrId", tx.getInstructionId());
        support.el(w, "EndToEndId", tx.getEndToEndId());
        w.writeEndElement();
        writePaymentTypeInfo(w, tx.getPaymentTypeInfo());
        w.writeStartElement(NS, "Amt");
        w.writeStartElement(NS, "InstdAmt");
        // StAX requires attributes before any character content, so Ccy must be written directly
        // after InstdAmt opens and before the amount text.
        w.writeAttribute("Ccy", tx.getInstructedAmount().getCurrency());
        w.writeCharacters(plainDecimal(tx.getInstructedAmount().getValue()));
        w.writeEndElement();
        w.writeEndElement();
        support.el(w, "ChrgBr", tx.getChargeBearer());
        support.writeParty(w, "UltmtDbtr", tx.getUltimateDebtor());
        support.writeAgent(w, "CdtrAgt", tx.getCreditorAgent());
        support.writeParty(w, "Cdtr", tx.getCreditor());
        support.writeAccount(w, "CdtrAcct", tx.getCreditorAccount());
        support.writeParty(w, "UltmtCdtr", tx.getUltimateCreditor());
        // Each creditor-agent instruction gets its own InstrForCdtrAgt block, whereas the
        // debtor-agent instruction below is a single plain element.
        for (MigrationInstructionForAgent ins : tx.getInstructionsForCreditorAgent()) {
            w.writeStartElement(NS, "InstrForCdtrAgt");
            support.el(w, "Cd", ins.getCode());
            support.el(w, "InstrInf", ins.getInstructionInformation());
            w.writeEndElement();
        }
        support.el(w, "InstrForDbtrAgt", tx.getInstructionForDebtorAgent());
        // Cd takes precedence: when both purpose code and proprietary text are set, only Cd is
        // written; Purp appears only if at least one is non-blank.
        if (!isBlank(tx.getPurposeCode()) || !isBlank(tx.getPurposeProprietary())) {
            w.writeStartElement(NS, "Purp");
            if (!isBlank(tx.getPurposeCode())) {
                support.el(w, "Cd", tx.getPurposeCode());
            } else {
                support.el(w, "Prtry", tx.getPurposeProprietary());
            }
            w.writeEndElement();
        }
        for (MigrationRegulatoryReporting rr : tx.getRegulatoryReporting()) {
            // Regulatory reporting entries are written in list order, one call per entry; an empty
            // list writes nothing.
            support.writeRegulatoryReporting(w, rr);
        }
        support.writeRemittance(w, tx.getRemittance());
        w.writeEndElement(); // CdtTrfTxInf
    }

    /** Shared PmtTpInf writer used at both group and transaction level. */
    private void writePaymentTypeInfo(XMLStreamWriter w, MigrationPaymentTypeInfo pti) throws Exception {
        // A null or empty payment-type info writes no PmtTpInf at all, so groups and transactions
        // without one produce no empty element.
        if (pti == null || pti.isEmpty()) {
            return;
        }
        w.writeStartElement(NS, "PmtTpInf");
        support.el(w, "InstrPrty", pti.getInstructionPriority());
        // SvcLvl, LclInstrm and CtgyPurp each follow the same rule: the code wins over proprietary
        // text, and the wrapper appears only if one of them is non-blank.
        if (!isBlank(pti.getServiceLevelCode()) || !isBlank(pti.getServiceLevelProprietary())) {
            w.writeStartElement(NS, "SvcLvl");
            if (!isBlank(pti.getServiceLevelCode())) {
                support.el(w, "Cd", pti.getServiceLevelCode());
            } else {
                support.el(w, "Prtry", pti.getServiceLevelProprietary());
            }
            w.writeEndElement();
        }
        if (!isBlank(pti.getLocalInstrumentCode()) || !isBlank(pti.getLocalInstrumentProprietary())) {
            w.writeStartElement(NS, "LclInstrm");
            if (!isBlank(pti.getLocalInstrumentCode())) {
                support.el(w, "Cd", pti.getLocalInstrumentCode());
            } else {
                support.el(w, "Prtry", pti.getLocalInstrumentProprietary());
            }
            w.writeEndElement();
        }
        if (!isBlank(pti.getCategoryPurposeCode()) || !isBlank(pti.getCategoryPurposeProprietary())) {
            w.writeStartElement(NS, "CtgyPurp");
            if (!isBlank(pti.getCategoryPurposeCode())) {
                support.el(w, "Cd", pti.getCategoryPurposeCode());
            } else {
                support.el(w, "Prtry", pti.getCategoryPurposeProprietary());
            }
            w.writeEndElement();
        }
        w.writeEndElement();
    }

    private static BigDecimal groupControlSum(MigrationPaymentGroup group) {
        // Starting from ZERO means an empty group sums to 0; every transaction must carry an
        // instructed amount with a non-null value or add fails.
        BigDecimal sum = BigDecimal.ZERO;
        for (MigrationTransaction tx : group.getTransactions()) {
            sum = sum.add(tx.getInstructedAmount().getValue());
        }
        return sum;
    }

    /**
     * Delegates to the shared helper so amounts in header, group and transaction are formatted the
     * same way.
     */
    private static String plainDecimal(BigDecimal value) {
        return ModernIso20022WriterSupport.plainDecimal(value);
    }

    private static boolean isBlank(String value) {
        return ModernIso20022WriterSupport.isBlank(value);
    }
}
