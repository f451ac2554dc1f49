/*
 * Streams a pain.008.001.02 direct-debit XML file into a MigrationDirectDebitDocument and collects
 * findings that do not stop the migration. A fresh Walk is built for each call to read; it
 * descends the tree by recursive descent, with one method per element and each method returning at
 * its element's end tag. While it runs, Walk keeps cursor fields naming the current payment group,
 * the transaction and its end-to-end id, and its loc override turns them into provenance for every
 * finding. After the tree is built, checkIntegrity compares the declared counts and control sums
 * with the parsed data and adds mismatch findings without changing any value.
 */
package com.brirelio.pro.migration.extract;

import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.migration.model.MigrationAuthorisation;
import com.brirelio.pro.migration.model.MigrationDirectDebitDocument;
import com.brirelio.pro.migration.model.MigrationDirectDebitGroup;
import com.brirelio.pro.migration.model.MigrationDirectDebitGroupHeader;
import com.brirelio.pro.migration.model.MigrationDirectDebitTransaction;
import com.brirelio.pro.migration.model.MigrationMandate;
import com.brirelio.pro.migration.model.MigrationMandateAmendment;
import com.brirelio.pro.migration.model.MigrationMonetaryAmount;
import com.brirelio.pro.migration.model.MigrationPaymentTypeInfo;
import com.brirelio.pro.migration.model.MigrationRegulatoryReporting;
import com.brirelio.pro.migration.model.MigrationSequenceType;
import com.brirelio.pro.schema.SepaSchema;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** The pain.008.001.02 reader, with provenance down to the
 *  {@code DrctDbtTxInf}. */
final class Pain008LegacyReader {

    /** Result of parsing: the document plus the non-blocking findings. */
    static final class Parsed {
        final MigrationDirectDebitDocument document;
        /**
         * This is the Walk's own findings list, passed on as it stands. It holds findings added
         * during parsing and also those added by checkIntegrity.
         */
        final List<MigrationExtractionFinding> findings;

        Parsed(MigrationDirectDebitDocument document, List<MigrationExtractionFinding> findings) {
            this.document = document;
            this.findings = findings;
        }
    }

    /**
     * Opens the file, parses it in one pass and returns the document together with its findings.
     * XML and I/O exceptions are passed to the caller, and on failure no partial result is
     * returned.
     */
    Parsed read(Path xmlFile, MigrationPath path) throws XMLStreamException, IOException {
        // The factory settings come from the shared base reader, so this reader uses the same
        // parser configuration as the other legacy ISO 20022 readers.
        XMLInputFactory factory = LegacyIso20022Reader.hardenedFactory();
        try (InputStream in = Files.newInputStream(xmlFile)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                // A new Walk is built for each call, so its counters and cursor fields always
                // start fresh for each file.
                return new Walk(reader, path).parse();
            } finally {
                // Under the StAX contract, closing the stream reader does not close the underlying
                // stream. That is why the try-with-resources block around it is still needed to
                // release the file handle.
                LegacyIso20022Reader.closeQuietly(reader);
            }
        }
    }

    /** The {@code PmtTpInf} values taken together. */
    private static final class PtiResult {
        final MigrationPaymentTypeInfo paymentTypeInfo;
        final MigrationSequenceType sequenceType;
        /**
         * The raw SeqTp text is kept even when fromCode cannot map it, so an unrecognized sequence
         * type still reaches the migrated file as found.
         */
        final String sequenceTypeCode;

        PtiResult(MigrationPaymentTypeInfo paymentTypeInfo, MigrationSequenceType sequenceType,
                String sequenceTypeCode) {
            this.paymentTypeInfo = paymentTypeInfo;
            this.sequenceType = sequenceType;
            this.sequenceTypeCode = sequenceTypeCode;
        }
    }

    /** Pull parser state for one document. */
    private static final class Walk extends LegacyIso20022Reader {

        private final MigrationPath path;
        /**
         * A 1-based counter over every PmtInf in the file. It is never reset, so the third group
         * parsed gets source index 3.
         */
        private int groupCounter = 0;
        /**
         * A 1-based counter over transactions across all groups. If group 1 holds two
         * transactions, the third transaction of group 2 gets global index 5.
         */
        private int globalTxCounter = 0;
        /**
         * Holds the cursor while a PmtInf is being parsed and is null outside it. Findings raised
         * in the group header therefore carry no group index.
         */
        private Integer curGroupIndex;
        private Integer curTxIndex;
        /**
         * The transaction's 1-based position within its group, used only in the element path. It
         * is not cleared after a transaction, but loc reads it only while curTxIndex is non-null.
         */
        private Integer curGroupTxIndex;
        /**
         * The raw EndToEndId of the transaction now being parsed. Because it is set only once
         * PmtId has been read, findings raised earlier in the same transaction carry no end-to-end
         * id.
         */
        private String curEndToEndId;

        Walk(XMLStreamReader reader, MigrationPath path) {
            super(reader);
            this.path = path;
        }

        /**
         * The root may be either CstmrDrctDbtInitn or a wrapper around it. Both cases end up in
         * the same header and groups.
         */
        Parsed parse() throws XMLStreamException {
            MigrationDirectDebitGroupHeader header = null;
            List<MigrationDirectDebitGroup> groups = new ArrayList<>();
            // Consumes the prolog and any other events until the first start tag, which is the
            // root element itself. The loop below then sees the root's children.
            while (reader.hasNext() && reader.next() != XMLStreamConstants.START_ELEMENT) {
                // skip to the document root
            }
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String name = reader.getLocalName();
                    // These two branches apply when the root is CstmrDrctDbtInitn itself, so that
                    // its GrpHdr and PmtInf children appear directly at this level.
                    if ("GrpHdr".equals(name)) {
                        header = parseGroupHeader();
                    } else if ("PmtInf".equals(name)) {
                        groups.add(parsePaymentGroup());
                    } else if ("CstmrDrctDbtInitn".equals(name)) {
                        Object[] payload = parsePayload();
                        // A header from the payload replaces any earlier header only when one was
                        // present. Groups from every source are added in document order.
                        if (payload[0] != null) {
                            header = (MigrationDirectDebitGroupHeader) payload[0];
                        }
                        @SuppressWarnings("unchecked")
                        List<MigrationDirectDebitGroup> parsed = (List<MigrationDirectDebitGroup>) payload[1];
                        groups.addAll(parsed);
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    // Each child handler consumes its element up to its own end tag. So the first
                    // end tag seen at this level closes the root, and any later events are
                    // ignored.
                    break;
                }
            }
            MigrationDirectDebitDocument document = MigrationDirectDebitDocument.builder()
                    .sourceSchema(SepaSchema.PAIN_008_001_02)
                    .migrationPath(path)
                    .groupHeader(header)
                    .groups(groups)
                    .build();
            // Integrity checks run on the finished document, after all groups are built. This is
            // so the computed totals cover every transaction.
            checkIntegrity(document);
            return new Parsed(document, findings);
        }

        /** The direct children of {@code CstmrDrctDbtInitn}: a two-element
         *  array carrying the group header (or null) and the payment groups. */
        private Object[] parsePayload() throws XMLStreamException {
            MigrationDirectDebitGroupHeader header = null;
            List<MigrationDirectDebitGroup> groups = new ArrayList<>();
            // This loop uses the same single-level protocol as parse. It returns at the end tag of
            // CstmrDrctDbtInitn, and slot 1 of the result always holds a list, which may be empty.
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String name = reader.getLocalName();
                    if ("GrpHdr".equals(name)) {
                        header = parseGroupHeader();
                    } else if ("PmtInf".equals(name)) {
                        groups.add(parsePaymentGroup());
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            return new Object[] {header, groups};
        }

        // ---------------------------------------------------------------- GrpHdr

        private MigrationDirectDebitGroupHeader parseGroupHeader() throws XMLStreamException {
            // Reads GrpHdr children in any order. Repeated scalar elements go to the builder
            // again, while every Authstn found is added to the authorisation list.
            MigrationDirectDebitGroupHeader.Builder b = MigrationDirectDebitGroupHeader.builder();
            List<MigrationAuthorisation> authorisations = new ArrayList<>();
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("MsgId".equals(n)) {
                        b.messageId(readText());
                    } else if ("CreDtTm".equals(n)) {
                        b.creationDateTime(readText());
                    } else if ("Authstn".equals(n)) {
                        // Slot 0 holds the code and slot 1 holds the proprietary value. When both
                        // are present only the code is kept, and when neither is present nothing
                        // is added.
                        String[] cp = parseCodeChoice();
                        if (cp[0] != null) {
                            authorisations.add(MigrationAuthorisation.code(cp[0]));
                        } else if (cp[1] != null) {
                            authorisations.add(MigrationAuthorisation.proprietary(cp[1]));
                        }
                        // The finding is reported once for each non-empty Authstn, so two
                        // authorisations produce two findings.
                        if (cp[0] != null || cp[1] != null) {
                            emitNormalized(MigrationFindingCode.AUTHORISATION, "Authstn",
                                    "A group-header authorisation was preserved.");
                        }
                    } else if ("NbOfTxs".equals(n)) {
                        // The declared count is stored as read. It is checked against the parsed
                        // transactions only later, in checkIntegrity.
                        b.declaredTransactionCount(parseInt(readText()));
                    } else if ("CtrlSum".equals(n)) {
                        b.declaredControlSum(parseDecimal(readText()));
                    } else if ("InitgPty".equals(n)) {
                        b.initiatingParty(parseParty());
                    } else if ("FwdgAgt".equals(n)) {
                        b.forwardingAgent(parseAgent());
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            b.authorisations(authorisations);
            return b.build();
        }

        // ---------------------------------------------------------------- PmtInf

        private MigrationDirectDebitGroup parsePaymentGroup() throws XMLStreamException {
            // The counter advances before any child is read, so a group's index is fixed even when
            // its PmtInf is empty.
            groupCounter++;
            curGroupIndex = groupCounter;
            // Clears the transaction cursor left by the previous group. Otherwise findings on
            // group-level elements would point at that group's last transaction.
            curTxIndex = null;
            curEndToEndId = null;

            MigrationDirectDebitGroup.Builder b = MigrationDirectDebitGroup.builder();
            b.sourceIndex(groupCounter);
            List<MigrationDirectDebitTransaction> transactions = new ArrayList<>();
            // This counter is local to the group, so transaction numbering restarts at 1 in each
            // PmtInf.
            int groupTxCounter = 0;

            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("PmtInfId".equals(n)) {
                        b.paymentInformationId(readText());
                    } else if ("PmtMtd".equals(n)) {
                        // Migrated as-is, with an error: a direct-debit group
                        // carrying any other payment method is inconsistent.
                        String method = readText();
                        b.paymentMethod(method);
                        // The value is trimmed before the comparison, so " DD " passes while "TRF"
                        // raises the finding. A null result from readText raises no finding.
                        if (method != null && !"DD".equals(method.trim())) {
                            emitUnsupported(MigrationFindingCode.PAYMENT_METHOD_NOT_DIRECT_DEBIT, "PmtMtd",
                                    "The payment method is not a direct debit (DD); this file cannot be "
                                    + "migrated as a direct debit without resolution.");
                        }
                    } else if ("BtchBookg".equals(n)) {
                        b.batchBooking(parseBoolean(readText()));
                    } else if ("NbOfTxs".equals(n)) {
                        b.declaredTransactionCount(parseInt(readText()));
                    } else if ("CtrlSum".equals(n)) {
                        b.declaredControlSum(parseDecimal(readText()));
                    } else if ("PmtTpInf".equals(n)) {
                        PtiResult pti = parsePaymentTypeInfo();
                        b.paymentTypeInfo(pti.paymentTypeInfo);
                        b.sequenceType(pti.sequenceType);
                        b.sequenceTypeCode(pti.sequenceTypeCode);
                    } else if ("ReqdColltnDt".equals(n)) {
                        b.requestedCollectionDate(readText());
                    } else if ("Cdtr".equals(n)) {
                        b.creditor(parseParty());
                    } else if ("CdtrAcct".equals(n)) {
                        b.creditorAccount(parseAccount());
                    } else if ("CdtrAgt".equals(n)) {
                        b.creditorAgent(parseAgent());
                    } else if ("CdtrAgtAcct".equals(n)) {
                        b.creditorAgentAccount(parseAccount());
                    } else if ("UltmtCdtr".equals(n)) {
                        b.ultimateCreditor(parseParty());
                    } else if ("ChrgBr".equals(n)) {
                        b.chargeBearer(readText());
                    } else if ("ChrgsAcct".equals(n) || "ChrgsAcctAgt".equals(n)) {
                        emitUnmodeled(MigrationFindingCode.CHARGES_ACCOUNT, n,
                                "A charges account was found. Its contents were not carried over "
                                + "to the migrated file.");
                        skipSubtree();
                    } else if ("CdtrSchmeId".equals(n)) {
                        b.creditorSchemeId(parseParty());
                    } else if ("DrctDbtTxInf".equals(n)) {
                        // The per-group index is passed in, while parseTransaction advances the
                        // file-wide counter itself.
                        groupTxCounter++;
                        transactions.add(parseTransaction(groupTxCounter));
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            b.transactions(transactions);
            MigrationDirectDebitGroup group = b.build();
            // The group cursor is cleared only after build, so findings raised while building
            // still carry the group index.
            curGroupIndex = null;
            return group;
        }

        // ---------------------------------------------------------- DrctDbtTxInf

        private MigrationDirectDebitTransaction parseTransaction(int groupTxIndex) throws XMLStreamException {
            // Sets the transaction cursor before reading children, so every finding inside this
            // transaction is tagged with its global index and its position in the group.
            globalTxCounter++;
            curTxIndex = globalTxCounter;
            curGroupTxIndex = groupTxIndex;
            curEndToEndId = null;

            MigrationDirectDebitTransaction.Builder b = MigrationDirectDebitTransaction.builder();
            // The transaction keeps both numbers: sourceIndex is its position in the group and
            // globalIndex its position in the whole file.
            b.sourceIndex(groupTxIndex);
            b.globalIndex(globalTxCounter);
            List<MigrationRegulatoryReporting> regulatory = new ArrayList<>();

            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("PmtId".equals(n)) {
                        parsePaymentId(b);
                    } else if ("PmtTpInf".equals(n)) {
                        PtiResult pti = parsePaymentTypeInfo(); // transaction-level PmtTpInf
                        b.paymentTypeInfo(pti.paymentTypeInfo);
                        b.sequenceType(pti.sequenceType);
                        b.sequenceTypeCode(pti.sequenceTypeCode);
                    } else if ("InstdAmt".equals(n)) {
                        // The Ccy attribute must be read while the reader is still on the InstdAmt
                        // start tag, because readText moves the reader past it. The currency is
                        // kept as given, and it is null if absent.
                        String ccy = reader.getAttributeValue(null, "Ccy");
                        String value = readText();
                        b.instructedAmount(new MigrationMonetaryAmount(parseDecimal(value), ccy));
                    } else if ("ChrgBr".equals(n)) {
                        b.chargeBearer(readText());
                    } else if ("DrctDbtTx".equals(n)) {
                        parseDirectDebitTx(b);
                    } else if ("UltmtCdtr".equals(n)) {
                        b.ultimateCreditor(parseParty());
                    } else if ("DbtrAgt".equals(n)) {
                        b.debtorAgent(parseAgent());
                    } else if ("DbtrAgtAcct".equals(n)) {
                        b.debtorAgentAccount(parseAccount());
                    } else if ("Dbtr".equals(n)) {
                        b.debtor(parseParty());
                    } else if ("DbtrAcct".equals(n)) {
                        b.debtorAccount(parseAccount());
                    } else if ("UltmtDbtr".equals(n)) {
                        b.ultimateDebtor(parseParty());
                    } else if ("InstrForCdtrAgt".equals(n)) {
                        b.instructionForCreditorAgent(readText());
                    } else if ("Purp".equals(n)) {
                        String[] cp = parseCodeChoice();
                        // Unlike Authstn, both the code and the proprietary purpose are stored, so
                        // neither is dropped when both appear.
                        b.purposeCode(cp[0]);
                        b.purposeProprietary(cp[1]);
                    } else if ("RgltryRptg".equals(n)) {
                        // RgltryRptg may repeat, and each occurrence is appended in document
                        // order.
                        regulatory.add(parseRegulatoryReporting());
                    } else if ("Tax".equals(n)) {
                        emitUnmodeled(MigrationFindingCode.TAX_INFORMATION, "Tax",
                                "Tax information was found. Its contents were not carried over to the "
                                + "migrated file.");
                        skipSubtree();
                    } else if ("RltdRmtInf".equals(n)) {
                        emitUnmodeled(MigrationFindingCode.RELATED_REMITTANCE_LOCATION, "RltdRmtInf",
                                "A related remittance location was found. Its contents were not "
                                + "carried over to the migrated file.");
                        skipSubtree();
                    } else if ("RmtInf".equals(n)) {
                        b.remittance(parseRemittance());
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            b.regulatoryReporting(regulatory);
            MigrationDirectDebitTransaction tx = b.build();
            // Clearing the cursor here means findings in the rest of the group, or in a later
            // group header, are not attributed to this transaction.
            curTxIndex = null;
            curEndToEndId = null;
            return tx;
        }

        /**
         * Writes directly into the caller's transaction builder and returns at the end tag of
         * PmtId. Any child other than the two identifiers is skipped.
         */
        private void parsePaymentId(MigrationDirectDebitTransaction.Builder b) throws XMLStreamException {
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("InstrId".equals(n)) {
                        b.instructionId(readText());
                    } else if ("EndToEndId".equals(n)) {
                        String value = readText();
                        b.endToEndId(value);
                        curEndToEndId = value; // provenance enrichment, raw value
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
        }

        // --------------------------------------------------------------- DrctDbtTx

        private void parseDirectDebitTx(MigrationDirectDebitTransaction.Builder b) throws XMLStreamException {
            // Flattens the children of DrctDbtTx into the transaction builder rather than building
            // a separate object. This includes the creditor scheme id carried at transaction
            // level.
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("MndtRltdInf".equals(n)) {
                        b.mandate(parseMandate());
                    } else if ("CdtrSchmeId".equals(n)) {
                        b.creditorSchemeId(parseParty());
                    } else if ("PreNtfctnId".equals(n)) {
                        b.preNotificationId(readText());
                    } else if ("PreNtfctnDt".equals(n)) {
                        b.preNotificationDate(readText());
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
        }

        /**
         * Reads every mandate field first and runs the consistency checks only after the end tag.
         * The values are never changed, only reported.
         */
        private MigrationMandate parseMandate() throws XMLStreamException {
            MigrationMandate.Builder b = MigrationMandate.builder();
            Boolean amendmentIndicator = null;
            MigrationMandateAmendment amendment = null;
            String mandateId = null;
            String dateOfSignature = null;

            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("MndtId".equals(n)) {
                        // The identifier and signature date are kept in locals as well as in the
                        // builder, because the completeness check after the loop needs them.
                        mandateId = readText();
                        b.mandateId(mandateId);
                    } else if ("DtOfSgntr".equals(n)) {
                        dateOfSignature = readText();
                        b.dateOfSignature(dateOfSignature);
                    } else if ("AmdmntInd".equals(n)) {
                        amendmentIndicator = parseBoolean(readText());
                        b.amendmentIndicator(amendmentIndicator);
                    } else if ("AmdmntInfDtls".equals(n)) {
                        amendment = parseAmendment();
                        b.amendment(amendment);
                    } else if ("ElctrncSgntr".equals(n)) {
                        b.electronicSignature(readText());
                    } else if ("FrstColltnDt".equals(n)) {
                        b.firstCollectionDate(readText());
                    } else if ("FnlColltnDt".equals(n)) {
                        b.finalCollectionDate(readText());
                    } else if ("Frqcy".equals(n)) {
                        b.frequencyCode(readText());
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            // An amendment element that parsed to empty counts as no details. For example, an
            // AmdmntInfDtls with only unknown children still gives false here.
            boolean hasAmendmentDetails = amendment != null && !amendment.isEmpty();
            // An absent indicator is treated like false. With details present, both an absent
            // indicator and a false one lead to the inconsistency finding.
            boolean indicatorTrue = Boolean.TRUE.equals(amendmentIndicator);

            // Inconsistencies are reported, not corrected: both values are
            // preserved exactly as found.
            if (indicatorTrue && !hasAmendmentDetails) {
                // These findings are raised after the loop, so their line and column are the
                // reader's position at the end of MndtRltdInf, not at the child element named.
                findings.add(MigrationExtractionFinding.normalized(
                        MigrationFindingCode.MANDATE_AMENDMENT_WITHOUT_DETAILS, "AmdmntInd",
                        "A mandate amendment is indicated but no amendment details were provided; "
                                + "both are preserved as found.", loc("AmdmntInd")));
            }
            if (hasAmendmentDetails && !indicatorTrue) {
                findings.add(MigrationExtractionFinding.integrity(
                        MigrationFindingCode.MANDATE_AMENDMENT_INCONSISTENT, "AmdmntInfDtls",
                        "Mandate amendment details were provided without an amendment indicator; "
                                + "both are preserved as found.", loc("AmdmntInfDtls")));
            }
            // A single finding covers both gaps. A mandate without an MndtId and without a
            // DtOfSgntr still gets only one warning.
            if (mandateId == null || dateOfSignature == null) {
                findings.add(MigrationExtractionFinding.of(
                        MigrationFindingCode.MANDATE_DATA_INCOMPLETE,
                        MigrationDataDisposition.INTEGRITY, MigrationImpact.WARNING, "MndtRltdInf",
                        "The mandate is missing an identifier or signature date required by the "
                                + "SEPA rulebooks; the mandate is preserved exactly as found.",
                        loc("MndtRltdInf")));
            }
            return b.build();
        }

        /**
         * Copies every original-value field found into the amendment. Whether it counts as empty
         * is decided later by the caller through isEmpty.
         */
        private MigrationMandateAmendment parseAmendment() throws XMLStreamException {
            MigrationMandateAmendment.Builder b = MigrationMandateAmendment.builder();
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("OrgnlMndtId".equals(n)) {
                        b.originalMandateId(readText());
                    } else if ("OrgnlCdtrSchmeId".equals(n)) {
                        b.originalCreditorSchemeId(parseParty());
                    } else if ("OrgnlCdtrAgt".equals(n)) {
                        b.originalCreditorAgent(parseAgent());
                    } else if ("OrgnlCdtrAgtAcct".equals(n)) {
                        b.originalCreditorAgentAccount(parseAccount());
                    } else if ("OrgnlDbtr".equals(n)) {
                        b.originalDebtor(parseParty());
                    } else if ("OrgnlDbtrAcct".equals(n)) {
                        b.originalDebtorAccount(parseAccount());
                    } else if ("OrgnlDbtrAgt".equals(n)) {
                        b.originalDebtorAgent(parseAgent());
                    } else if ("OrgnlDbtrAgtAcct".equals(n)) {
                        b.originalDebtorAgentAccount(parseAccount());
                    } else if ("OrgnlFnlColltnDt".equals(n)) {
                        b.originalFinalCollectionDate(readText());
                    } else if ("OrgnlFrqcy".equals(n)) {
                        b.originalFrequencyCode(readText());
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            return b.build();
        }

        // --------------------------------------------------------------- PmtTpInf

        private PtiResult parsePaymentTypeInfo() throws XMLStreamException {
            // Used for both the group-level and the transaction-level PmtTpInf. Each call returns
            // its own result, and findings are placed using whichever cursor is active at the
            // time.
            MigrationPaymentTypeInfo.Builder b = MigrationPaymentTypeInfo.builder();
            boolean categoryNormalized = false;
            String seqTpCode = null;
            String localInstrumentCode = null;
            String localInstrumentProprietary = null;

            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == XMLStreamConstants.START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("InstrPrty".equals(n)) {
                        b.instructionPriority(readText());
                    } else if ("SvcLvl".equals(n)) {
                        String[] cp = parseCodeChoice();
                        b.serviceLevelCode(cp[0]);
                        b.serviceLevelProprietary(cp[1]);
                    } else if ("LclInstrm".equals(n)) {
                        String[] cp = parseCodeChoice();
                        localInstrumentCode = cp[0];
                        localInstrumentProprietary = cp[1];
                        b.localInstrumentCode(cp[0]);
                        b.localInstrumentProprietary(cp[1]);
                    } else if ("SeqTp".equals(n)) {
                        // The sequence type is kept as raw text and mapped only after the loop, so
                        // an unknown code can be reported and still kept.
                        seqTpCode = readText();
                    } else if ("CtgyPurp".equals(n)) {
                        String[] cp = parseCodeChoice();
                        b.categoryPurposeCode(cp[0]);
                        b.categoryPurposeProprietary(cp[1]);
                        // If CtgyPurp repeats, the last occurrence sets both the stored values and
                        // this flag.
                        categoryNormalized = cp[0] != null || cp[1] != null;
                    } else {
                        skipSubtree();
                    }
                } else if (ev == XMLStreamConstants.END_ELEMENT) {
                    break;
                }
            }
            // One normalization finding is reported for each PmtTpInf holding a non-empty category
            // purpose, at the position of its closing tag.
            if (categoryNormalized) {
                emitNormalized(MigrationFindingCode.CATEGORY_PURPOSE_NORMALIZED, "CtgyPurp",
                        "A category purpose was normalized into a version-neutral code/proprietary "
                        + "representation.");
            }
            // Classification happens once per PmtTpInf, after the loop. This means a LclInstrm
            // that is absent or empty produces no finding.
            classifyLocalInstrument(localInstrumentCode, localInstrumentProprietary);
            // A null from fromCode together with a non-null code means the code is unrecognized. A
            // missing SeqTp is not reported here.
            MigrationSequenceType sequenceType = MigrationSequenceType.fromCode(seqTpCode);
            if (seqTpCode != null && sequenceType == null) {
                // Migrated as-is, with an error: only four sequence types
                // exist; the code is a data error to correct.
                emitUnsupported(MigrationFindingCode.SEQUENCE_TYPE_UNSUPPORTED, "SeqTp",
                        "The sequence type is not one of the four supported values "
                        + "(FRST, RCUR, OOFF, FNAL); it is preserved as found.");
            }
            // The built info, the mapped enum and the raw code travel together, so both call sites
            // copy the same three values into their builders.
            return new PtiResult(b.build(), sequenceType, seqTpCode);
        }

        /** Classifies the local instrument without erasing it: CORE and B2B
         *  are the two schemes, COR1 a retired variant, anything else an
         *  unrecognized value \u2014 in all cases the value is migrated as-is. */
        private void classifyLocalInstrument(String code, String proprietary) {
            // Only a code is classified, and a proprietary value is reported only when there is no
            // code. The code is trimmed first, so " B2B " counts as a known scheme.
            if (code != null) {
                String trimmed = code.trim();
                if ("CORE".equals(trimmed) || "B2B".equals(trimmed)) {
                    return;
                }
                if ("COR1".equals(trimmed)) {
                    findings.add(MigrationExtractionFinding.of(
                            MigrationFindingCode.LOCAL_INSTRUMENT_COR1,
                            MigrationDataDisposition.NORMALIZED, MigrationImpact.WARNING,
                            "LclInstrm",
                            "The local instrument is COR1, a retired EPC variant; it is preserved "
                                    + "verbatim and its normalization to CORE is a separate decision "
                                    + "deferred to a later migration step.",
                            loc("LclInstrm")));
                } else {
                    findings.add(MigrationExtractionFinding.of(
                            MigrationFindingCode.LOCAL_INSTRUMENT_UNRECOGNIZED,
                            MigrationDataDisposition.NORMALIZED, MigrationImpact.WARNING,
                            "LclInstrm",
                            "The local instrument is not one of the expected SEPA schemes (CORE, B2B); "
                                    + "it is preserved verbatim for later review.",
                            loc("LclInstrm")));
                }
            } else if (proprietary != null) {
                // A proprietary-only instrument always gets the unrecognized warning, whatever its
                // value, because it is never compared against the scheme names.
                findings.add(MigrationExtractionFinding.of(
                        MigrationFindingCode.LOCAL_INSTRUMENT_UNRECOGNIZED,
                        MigrationDataDisposition.NORMALIZED, MigrationImpact.WARNING,
                        "LclInstrm",
                        "The local instrument uses a proprietary value; it is preserved verbatim "
                                + "for later review.",
                        loc("LclInstrm")));
            }
        }

        // ---------------------------------------------------------- Integrity

        /** Compares the declared counts and control sums with the computed
         *  ones and reports mismatches without modifying anything: both
         *  values are retained. */
        private void checkIntegrity(MigrationDirectDebitDocument document) {
            // Runs after parsing has finished, so every cursor is null by now. Document-level
            // findings use a fixed location, and group findings build their own.
            MigrationDirectDebitGroupHeader header = document.getGroupHeader();

            Integer declaredCount = header.getDeclaredTransactionCount();
            if (declaredCount != null
                    && declaredCount.intValue() != document.getComputedTransactionCount()) {
                findings.add(MigrationExtractionFinding.integrity(
                        MigrationFindingCode.TRANSACTION_COUNT_MISMATCH, "NbOfTxs",
                        "The declared number of transactions (" + declaredCount
                                + ") does not match the " + transactionCountPhrase(
                                        document.getComputedTransactionCount())
                                + " found; both values are retained.",
                        MigrationSourceLocation.document()));
            }

            BigDecimal declaredSum = header.getDeclaredControlSum();
            // compareTo ignores scale, so a declared 100.00 against a computed 100 matches,
            // whereas equals would treat them as different.
            if (declaredSum != null
                    && declaredSum.compareTo(document.getComputedControlSum()) != 0) {
                findings.add(MigrationExtractionFinding.integrity(
                        MigrationFindingCode.CONTROL_SUM_MISMATCH, "CtrlSum",
                        "The declared control sum (" + declaredSum.toPlainString()
                                + ") does not match the computed sum ("
                                + document.getComputedControlSum().toPlainString()
                                + "); both values are retained.",
                        MigrationSourceLocation.document()));
            }

            for (MigrationDirectDebitGroup group : document.getGroups()) {
                Integer groupDeclared = group.getDeclaredTransactionCount();
                // The actual count is taken from the parsed transactions in the group. For
                // example, NbOfTxs 3 with two DrctDbtTxInf elements reports 3 against 2.
                int actual = group.getTransactions().size();
                MigrationSourceLocation loc = MigrationSourceLocation.builder()
                        .paymentGroupIndex(group.getSourceIndex())
                        .elementPath("PmtInf[" + group.getSourceIndex() + "]").build();
                // A missing NbOfTxs for a group is not checked, so only a declared value can
                // produce a count mismatch.
                if (groupDeclared != null && groupDeclared.intValue() != actual) {
                    findings.add(MigrationExtractionFinding.integrity(
                            MigrationFindingCode.TRANSACTION_COUNT_MISMATCH, "NbOfTxs",
                            "The declared number of transactions in payment group "
                                    + group.getSourceIndex() + " (" + groupDeclared + ") does not "
                                    + "match the " + transactionCountPhrase(actual)
                                    + " found; both values are retained.", loc));
                }
                BigDecimal groupDeclaredSum = group.getDeclaredControlSum();
                if (groupDeclaredSum != null) {
                    // The group sum starts at zero, so a group that declares a control sum but has
                    // no transactions is compared against 0.
                    BigDecimal groupSum = BigDecimal.ZERO;
                    for (MigrationDirectDebitTransaction tx : group.getTransactions()) {
                        // Transactions with no amount, or with an amount whose value is null, are
                        // left out. Amounts of 40.00 and 60.00 plus one with no value therefore
                        // sum to 100.00.
                        if (tx.getInstructedAmount() != null
                                && tx.getInstructedAmount().getValue() != null) {
                            groupSum = groupSum.add(tx.getInstructedAmount().getValue());
                        }
                    }
                    // Amounts are added regardless of currency, since the comparison uses only
                    // their numeric value.
                    if (groupDeclaredSum.compareTo(groupSum) != 0) {
                        findings.add(MigrationExtractionFinding.integrity(
                                MigrationFindingCode.CONTROL_SUM_MISMATCH, "CtrlSum",
                                "The declared control sum in payment group " + group.getSourceIndex()
                                        + " (" + groupDeclaredSum.toPlainString()
                                        + ") does not match the computed sum ("
                                        + groupSum.toPlainString() + "); both values are retained.",
                                loc));
                    }
                }
            }
        }

        // ------------------------------------------------------------ provenance

        @Override
        protected MigrationSourceLocation loc(String element) {
            // Builds provenance from the cursor fields. Inside the third transaction of group 2,
            // with element "LclInstrm", the path is "PmtInf[2]/DrctDbtTxInf[3]/LclInstrm".
            MigrationSourceLocation.Builder b = MigrationSourceLocation.builder();
            if (curGroupIndex != null) {
                b.paymentGroupIndex(curGroupIndex);
            }
            if (curTxIndex != null) {
                b.transactionIndex(curTxIndex);
            }
            if (curEndToEndId != null) {
                b.endToEndId(curEndToEndId);
            }
            // Each segment is added only when it is present, and a slash is inserted only between
            // segments. With every cursor null, the path is just the element name.
            StringBuilder p = new StringBuilder();
            if (curGroupIndex != null) {
                p.append("PmtInf[").append(curGroupIndex).append(']');
            }
            if (curTxIndex != null) {
                if (p.length() > 0) {
                    p.append('/');
                }
                // The path uses the position within the group, while the transactionIndex field
                // set above holds the file-wide index.
                p.append("DrctDbtTxInf[").append(curGroupTxIndex).append(']');
            }
            if (element != null) {
                if (p.length() > 0) {
                    p.append('/');
                }
                p.append(element);
            }
            if (p.length() > 0) {
                b.elementPath(p.toString());
            }
            // The line and column are the reader's current position when the finding is raised,
            // which is usually the end of the element just read.
            Location location = reader.getLocation();
            if (location != null) {
                // Non-positive values are not recorded, because StAX uses -1 to mean a position
                // that is unknown.
                if (location.getLineNumber() > 0) {
                    b.line(location.getLineNumber());
                }
                if (location.getColumnNumber() > 0) {
                    b.column(location.getColumnNumber());
                }
            }
            return b.build();
        }
    }
}
