/*
 * Streams a legacy pain.001 credit-transfer file with StAX and builds the neutral migration
 * document from it, recording findings for content that is normalized, dropped or unsupported.
 * `read` opens the file and hands the cursor to a fresh `Walk`, whose `parse` dispatches `GrpHdr`
 * and `PmtInf` subtrees to recursive-descent methods. Each method consumes events up to its own
 * end tag. While descending, `Walk` keeps the current group index, transaction indices and
 * end-to-end id, so findings raised deep in the tree can be located. After the whole tree is read,
 * `checkIntegrity` compares declared counts and sums against what was actually parsed.
 */
package com.brirelio.pro.migration.extract;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

import com.brirelio.pro.migration.MigrationPath;
import com.brirelio.pro.migration.model.MigrationDocument;
import com.brirelio.pro.migration.model.MigrationGroupHeader;
import com.brirelio.pro.migration.model.MigrationInstructionForAgent;
import com.brirelio.pro.migration.model.MigrationMonetaryAmount;
import com.brirelio.pro.migration.model.MigrationPaymentGroup;
import com.brirelio.pro.migration.model.MigrationPaymentTypeInfo;
import com.brirelio.pro.migration.model.MigrationRegulatoryReporting;
import com.brirelio.pro.migration.model.MigrationTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.Location;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a legacy pain.001 document (see {@link Pain001VersionProfile}) into
 * the neutral migration model.
 *
 * <p>Version differences are isolated in the profile; models and parser core
 * are shared.</p>
 */
final class Pain001LegacyReader {

    /** Outcome of parsing: the neutral document and all source findings. */
    static final class Parsed {
        /**
         * The document built by `Walk.parse`, already validated by the integrity check; the
         * builders retain the declared totals alongside the parsed content.
         */
        final MigrationDocument document;
        /**
         * The findings list accumulated by the `Walk` during traversal, including integrity
         * mismatches appended at the very end.
         */
        final List<MigrationExtractionFinding> findings;

        Parsed(MigrationDocument document, List<MigrationExtractionFinding> findings) {
            this.document = document;
            this.findings = findings;
        }
    }

    /**
     * Parses one file with the given version profile; the profile only supplies the payload
     * element name and the source schema recorded on the document. Stream and parser errors
     * propagate to the caller; no partial result is returned.
     */
    Parsed read(Path xmlFile, Pain001VersionProfile profile, MigrationPath path)
            throws XMLStreamException, IOException {
        // Obtained from the shared core rather than `XMLInputFactory.newInstance()`, so every
        // reader in this package uses the same factory settings.
        XMLInputFactory factory = LegacyIso20022Reader.hardenedFactory();
        // The try-with-resources owns the file stream. Closing an `XMLStreamReader` does not close
        // its underlying input source, so both closes are needed.
        try (InputStream in = Files.newInputStream(xmlFile)) {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            try {
                // A new `Walk` per call keeps the group and transaction counters at zero for each
                // file. A single `Walk` must not be reused across documents.
                return new Walk(reader, profile, path).parse();
            } finally {
                // `XMLStreamReader` is not `AutoCloseable`, so it is closed by hand in `finally`,
                // even when parsing throws.
                LegacyIso20022Reader.closeQuietly(reader);
            }
        }
    }

    /** Per-read cursor state; traversal helpers live in the shared core. */
    private static final class Walk extends LegacyIso20022Reader {

        /**
         * Supplies the version-specific payload element name used to recognize the message wrapper
         * in `parse`.
         */
        private final Pain001VersionProfile profile;
        private final MigrationPath path;

        /**
         * 1-based count of `PmtInf` elements seen so far; it becomes each group's source index.
         */
        private int groupCounter = 0;
        /**
         * 1-based count of transactions across all groups; it never resets between groups. It is
         * stored as the transaction's global index and used as the location's transaction index.
         */
        private int globalTxCounter = 0;
        /**
         * Non-null only while inside a `PmtInf`; `loc` uses it to prefix paths with `PmtInf[n]`.
         */
        private Integer curGroupIndex;
        /**
         * Non-null only while inside a `CdtTrfTxInf`. It gates whether `loc` adds a transaction
         * segment, so resetting it to null keeps group-level findings from pointing at the
         * previous transaction.
         */
        private Integer curTxIndex;
        /**
         * Transaction position within its group, used only in the path text. It is not reset after
         * a transaction, because `loc` reads it only while `curTxIndex` is set.
         */
        private Integer curGroupTxIndex;
        /**
         * Set once `EndToEndId` has been read, so findings raised earlier in the same transaction
         * carry no end-to-end id.
         */
        private String curEndToEndId;

        Walk(XMLStreamReader reader, Pain001VersionProfile profile, MigrationPath path) {
            super(reader);
            this.profile = profile;
            this.path = path;
        }

        /**
         * Accepts `GrpHdr` and `PmtInf` either directly under the root or inside the version's
         * payload element. When `GrpHdr` occurs more than once, the last one read wins. Payment
         * groups from both positions are appended in document order.
         */
        Parsed parse() throws XMLStreamException {
            MigrationGroupHeader header = null;
            List<MigrationPaymentGroup> groups = new ArrayList<>();
            // Skips the prolog, comments and whitespace until the root element's start tag, so the
            // next loop sees only the root's children.
            while (reader.hasNext() && reader.next() != START_ELEMENT) {
                // to the document root
            }
            // Iterates the root's children. Each handled child is consumed through its end tag, so
            // the first `END_ELEMENT` seen here belongs to the root itself.
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == START_ELEMENT) {
                    String name = reader.getLocalName();
                    // GrpHdr/PmtInf are accepted both inside the payload element and
                    // directly at message level
                    if (name.equals(profile.getPayloadElement())
                            || "GrpHdr".equals(name) || "PmtInf".equals(name)) {
                        if ("GrpHdr".equals(name)) {
                            header = parseGroupHeader();
                        } else if ("PmtInf".equals(name)) {
                            groups.add(parsePaymentGroup());
                        } else {
                            // Only a non-null header from the payload replaces one read earlier at
                            // message level. A payload without `GrpHdr` therefore keeps a header
                            // found outside it.
                            Object[] payload = parsePayload();
                            if (payload[0] != null) {
                                header = (MigrationGroupHeader) payload[0];
                            }
                            // The unchecked cast is sound only because `parsePayload` always
                            // places an `ArrayList` of groups at index 1.
                            @SuppressWarnings("unchecked")
                            List<MigrationPaymentGroup> parsed =
                                    (List<MigrationPaymentGroup>) payload[1];
                            groups.addAll(parsed);
                        }
                    } else {
                        // Unknown root children are skipped as whole subtrees so their nested
                        // elements are not mistaken for `GrpHdr` or `PmtInf`.
                        skipSubtree();
                    }
                } else if (ev == END_ELEMENT) {
                    break;
                }
            }
            MigrationDocument document = MigrationDocument.builder()
                    .sourceSchema(profile.getSchema())
                    .migrationPath(path)
                    .groupHeader(header)
                    .paymentGroups(groups)
                    .build();
            // Runs after the document is built, because it compares declared totals with values
            // computed from the finished document and group objects.
            checkIntegrity(document);
            return new Parsed(document, findings);
        }

        /** Returns {@code {MigrationGroupHeader, List<MigrationPaymentGroup>}}. */
        private Object[] parsePayload() throws XMLStreamException {
            MigrationGroupHeader header = null;
            List<MigrationPaymentGroup> groups = new ArrayList<>();
            // Same dispatch as `parse`, but scoped to the payload element. Any other child is
            // skipped, and the payload's own end tag stops the loop.
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == START_ELEMENT) {
                    String name = reader.getLocalName();
                    if ("GrpHdr".equals(name)) {
                        header = parseGroupHeader();
                    } else if ("PmtInf".equals(name)) {
                        groups.add(parsePaymentGroup());
                    } else {
                        skipSubtree();
                    }
                } else if (ev == END_ELEMENT) {
                    break;
                }
            }
            // An untyped pair avoids a dedicated result type. The header slot is null when the
            // payload has no `GrpHdr`, and the group list may be empty.
            return new Object[] {header, groups};
        }

        private MigrationGroupHeader parseGroupHeader() throws XMLStreamException {
            MigrationGroupHeader.Builder b = MigrationGroupHeader.builder();
            // Collects every `Authstn` in order, since the element may repeat. It is set on the
            // builder once, after the loop.
            List<String> authorisations = new ArrayList<>();
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("MsgId".equals(n)) {
                        b.messageId(readText());
                    } else if ("CreDtTm".equals(n)) {
                        b.creationDateTime(readText());
                    } else if ("Authstn".equals(n)) {
                        String[] cp = parseCodeChoice();
                        // Takes the first slot of the code choice, falling back to the second. An
                        // `Authstn` with neither adds nothing and raises no finding.
                        String value = cp[0] != null ? cp[0] : cp[1];
                        if (value != null) {
                            authorisations.add(value);
                            emitNormalized(MigrationFindingCode.AUTHORISATION, "Authstn",
                                    "A group-header authorisation was preserved.");
                        }
                    } else if ("BtchBookg".equals(n)) {
                        // Batch booking and totals are read at header level regardless of profile;
                        // `isHeaderLevelBatchAndTotals` is not consulted here. The same elements
                        // are also read per payment group.
                        b.batchBooking(parseBoolean(readText()));
                    } else if ("NbOfTxs".equals(n)) {
                        b.declaredTransactionCount(readText());
                    } else if ("CtrlSum".equals(n)) {
                        b.declaredControlSum(parseDecimal(readText()));
                    } else if ("Grpg".equals(n)) {
                        // The grouping value is kept on the header, and a normalization finding is
                        // always emitted when `Grpg` is present.
                        b.grouping(readText());
                        emitNormalized(MigrationFindingCode.GROUPING_CODE, "Grpg",
                                "The source grouping information was adapted to the "
                                        + "current format. All payment groups and "
                                        + "transactions were preserved.");
                    } else if ("InitgPty".equals(n)) {
                        b.initiatingParty(parseParty());
                    } else if ("FwdgAgt".equals(n)) {
                        b.forwardingAgent(parseAgent());
                    } else {
                        skipSubtree();
                    }
                } else if (ev == END_ELEMENT) {
                    break;
                }
            }
            b.authorisations(authorisations);
            return b.build();
        }

        private MigrationPaymentGroup parsePaymentGroup() throws XMLStreamException {
            // Pre-increment makes group indices 1-based, so the first `PmtInf` is group 1 and
            // matches the `PmtInf[n]` path text built by `loc`.
            groupCounter++;
            curGroupIndex = groupCounter;
            // Clears the transaction context left by the previous group, so findings from this
            // group's own elements (for example `PmtMtd`) are located at group level only.
            curTxIndex = null;
            curEndToEndId = null;
            MigrationPaymentGroup.Builder b = MigrationPaymentGroup.builder();
            b.sourceIndex(groupCounter);
            List<MigrationTransaction> transactions = new ArrayList<>();
            // Local per-group counter, restarting at 1 for each `PmtInf`. It is passed to
            // `parseTransaction` as the in-group index.
            int groupTxCounter = 0;
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("PmtInfId".equals(n)) {
                        b.paymentInformationId(readText());
                    } else if ("PmtMtd".equals(n)) {
                        String method = readText();
                        b.paymentMethod(method);
                        // Trims before comparing, so " TRF " is accepted while "CHK" raises an
                        // unsupported finding. A `PmtMtd` read as null raises nothing. The method
                        // value is still stored either way.
                        if (method != null && !"TRF".equals(method.trim())) {
                            emitUnsupported(MigrationFindingCode.PAYMENT_METHOD_NOT_TRANSFER,
                                    "PmtMtd",
                                    "The payment method is not a credit transfer (TRF); this "
                                            + "file cannot be migrated as a credit transfer "
                                            + "without resolution.");
                        }
                    } else if ("BtchBookg".equals(n)) {
                        b.batchBooking(parseBoolean(readText()));
                    } else if ("NbOfTxs".equals(n)) {
                        b.declaredTransactionCount(readText());
                    } else if ("CtrlSum".equals(n)) {
                        b.declaredControlSum(parseDecimal(readText()));
                    } else if ("PmtTpInf".equals(n)) {
                        b.paymentTypeInfo(parsePaymentTypeInfo());
                    } else if ("ReqdExctnDt".equals(n)) {
                        b.requestedExecutionDate(readText());
                    } else if ("PoolgAdjstmntDt".equals(n)) {
                        b.poolingAdjustmentDate(readText());
                        emitNormalized(MigrationFindingCode.POOLING_ADJUSTMENT_DATE,
                                "PoolgAdjstmntDt",
                                "A pooling adjustment date was preserved.");
                    } else if ("Dbtr".equals(n)) {
                        b.debtor(parseParty());
                    } else if ("DbtrAcct".equals(n)) {
                        b.debtorAccount(parseAccount());
                    } else if ("DbtrAgt".equals(n)) {
                        b.debtorAgent(parseAgent());
                    } else if ("DbtrAgtAcct".equals(n)) {
                        // The finding is emitted before skipping, while the cursor is still on the
                        // start tag, so its location records where the element begins.
                        emitUnmodeled(MigrationFindingCode.AGENT_ACCOUNT, "DbtrAgtAcct",
                                "A debtor-agent account was found. Its contents were not "
                                        + "carried over to the migrated file.");
                        skipSubtree();
                    } else if ("UltmtDbtr".equals(n)) {
                        b.ultimateDebtor(parseParty());
                    } else if ("ChrgBr".equals(n)) {
                        b.chargeBearer(readText());
                    } else if ("ChrgsAcct".equals(n) || "ChrgsAcctAgt".equals(n)) {
                        emitUnmodeled(MigrationFindingCode.CHARGES_ACCOUNT, n,
                                "A charges account was found. Its contents were not carried "
                                        + "over to the migrated file.");
                        skipSubtree();
                    } else if ("CdtTrfTxInf".equals(n)) {
                        // Incremented before parsing, so the first transaction of every group gets
                        // in-group index 1.
                        groupTxCounter++;
                        transactions.add(parseTransaction(groupTxCounter));
                    } else {
                        skipSubtree();
                    }
                } else if (ev == END_ELEMENT) {
                    break;
                }
            }
            b.transactions(transactions);
            MigrationPaymentGroup group = b.build();
            // Clearing the group index keeps any finding raised after this group, such as at root
            // level, free of a stale `PmtInf` prefix.
            curGroupIndex = null;
            return group;
        }

        private MigrationTransaction parseTransaction(int groupTxIndex) throws XMLStreamException {
            // For example, with three transactions in group 1, the first transaction of group 2
            // gets global index 4 and in-group index 1.
            globalTxCounter++;
            curTxIndex = globalTxCounter;
            curGroupTxIndex = groupTxIndex;
            curEndToEndId = null;
            MigrationTransaction.Builder b = MigrationTransaction.builder();
            // `sourceIndex` is the in-group position; `globalIndex` is the position across the
            // whole file.
            b.sourceIndex(groupTxIndex);
            b.globalIndex(globalTxCounter);
            // Both elements may repeat within a transaction, so they are collected in order and
            // set on the builder after the loop.
            List<MigrationInstructionForAgent> instrForCdtr = new ArrayList<>();
            List<MigrationRegulatoryReporting> regulatory = new ArrayList<>();
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("PmtId".equals(n)) {
                        parsePaymentId(b);
                    } else if ("PmtTpInf".equals(n)) {
                        b.paymentTypeInfo(parsePaymentTypeInfo());
                    } else if ("Amt".equals(n)) {
                        b.instructedAmount(parseAmount());
                    } else if ("XchgRateInf".equals(n)) {
                        emitUnmodeled(MigrationFindingCode.EXCHANGE_RATE_INFORMATION,
                                "XchgRateInf",
                                "Exchange-rate information was found. Its contents were not "
                                        + "carried over to the migrated file.");
                        skipSubtree();
                    } else if ("ChrgBr".equals(n)) {
                        b.chargeBearer(readText());
                    } else if ("ChqInstr".equals(n)) {
                        emitUnsupported(MigrationFindingCode.CHEQUE_INSTRUCTION, "ChqInstr",
                                "A cheque instruction was found; it has no credit-transfer "
                                        + "representation and must be resolved before "
                                        + "migration.");
                        skipSubtree();
                    } else if ("UltmtDbtr".equals(n)) {
                        b.ultimateDebtor(parseParty());
                    } else if ("IntrmyAgt1".equals(n) || "IntrmyAgt2".equals(n)
                            || "IntrmyAgt3".equals(n) || "IntrmyAgt1Acct".equals(n)
                            || "IntrmyAgt2Acct".equals(n) || "IntrmyAgt3Acct".equals(n)) {
                        emitUnmodeled(MigrationFindingCode.INTERMEDIARY_AGENT, n,
                                "An intermediary agent was found. Its contents were not "
                                        + "carried over to the migrated file.");
                        skipSubtree();
                    } else if ("CdtrAgt".equals(n)) {
                        b.creditorAgent(parseAgent());
                    } else if ("CdtrAgtAcct".equals(n)) {
                        emitUnmodeled(MigrationFindingCode.AGENT_ACCOUNT, "CdtrAgtAcct",
                                "A creditor-agent account was found. Its contents were not "
                                        + "carried over to the migrated file.");
                        skipSubtree();
                    } else if ("Cdtr".equals(n)) {
                        b.creditor(parseParty());
                    } else if ("CdtrAcct".equals(n)) {
                        b.creditorAccount(parseAccount());
                    } else if ("UltmtCdtr".equals(n)) {
                        b.ultimateCreditor(parseParty());
                    } else if ("InstrForCdtrAgt".equals(n)) {
                        instrForCdtr.add(parseInstructionForAgent());
                    } else if ("InstrForDbtrAgt".equals(n)) {
                        b.instructionForDebtorAgent(readText());
                    } else if ("Purp".equals(n)) {
                        // The code choice is split into code and proprietary slots. Both are
                        // stored as returned, without choosing between them.
                        String[] cp = parseCodeChoice();
                        b.purposeCode(cp[0]);
                        b.purposeProprietary(cp[1]);
                    } else if ("RgltryRptg".equals(n)) {
                        regulatory.add(parseRegulatoryReporting());
                    } else if ("Tax".equals(n)) {
                        emitUnmodeled(MigrationFindingCode.TAX_INFORMATION, "Tax",
                                "Tax information was found. Its contents were not carried "
                                        + "over to the migrated file.");
                        skipSubtree();
                    } else if ("RltdRmtInf".equals(n)) {
                        emitUnmodeled(MigrationFindingCode.RELATED_REMITTANCE_LOCATION,
                                "RltdRmtInf",
                                "A related remittance location was found. Its contents were "
                                        + "not carried over to the migrated file.");
                        skipSubtree();
                    } else if ("RmtInf".equals(n)) {
                        b.remittance(parseRemittance());
                    } else {
                        skipSubtree();
                    }
                } else if (ev == END_ELEMENT) {
                    break;
                }
            }
            // Collections are set after the loop, so an absent element yields an empty list rather
            // than an unset field.
            b.instructionsForCreditorAgent(instrForCdtr);
            b.regulatoryReporting(regulatory);
            MigrationTransaction tx = b.build();
            // Resetting after the build ensures group-level elements that follow the transactions
            // (for example a late `ChrgsAcct`) are located without this transaction.
            curTxIndex = null;
            curEndToEndId = null;
            return tx;
        }

        /**
         * Reads `PmtId` children into the caller's transaction builder instead of returning a
         * value, because it also updates the shared end-to-end cursor state.
         */
        private void parsePaymentId(MigrationTransaction.Builder b) throws XMLStreamException {
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("InstrId".equals(n)) {
                        b.instructionId(readText());
                    } else if ("EndToEndId".equals(n)) {
                        String value = readText();
                        b.endToEndId(value);
                        // From here until the transaction ends, every finding for this transaction
                        // carries this end-to-end id.
                        curEndToEndId = value;
                    } else {
                        skipSubtree();
                    }
                } else if (ev == END_ELEMENT) {
                    break;
                }
            }
        }

        /**
         * Returns null when `Amt` holds no `InstdAmt`, for example when only `EqvtAmt` is present.
         * Such a transaction then adds nothing to the group sum in `checkIntegrity`.
         */
        private MigrationMonetaryAmount parseAmount() throws XMLStreamException {
            MigrationMonetaryAmount amount = null;
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("InstdAmt".equals(n)) {
                        // The currency attribute must be read before `readText`, because StAX
                        // exposes attributes only while the cursor is on the start tag.
                        String ccy = reader.getAttributeValue(null, "Ccy");
                        String value = readText();
                        amount = new MigrationMonetaryAmount(
                                parseDecimal(value), ccy);
                    } else if ("EqvtAmt".equals(n)) {
                        // An equivalent amount is not converted. The finding is raised, the
                        // subtree is skipped, and the instructed amount stays null unless an
                        // `InstdAmt` also appears.
                        emitUnsupported(MigrationFindingCode.EQUIVALENT_AMOUNT, "EqvtAmt",
                                "An equivalent amount with exchange-rate data was used instead "
                                        + "of an instructed amount; the payment amount cannot "
                                        + "be determined without conversion.");
                        skipSubtree();
                    } else {
                        skipSubtree();
                    }
                } else if (ev == END_ELEMENT) {
                    break;
                }
            }
            // If `InstdAmt` occurs more than once, only the last one read is returned.
            return amount;
        }

        private MigrationInstructionForAgent parseInstructionForAgent()
                throws XMLStreamException {
            String code = null;
            String info = null;
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("Cd".equals(n)) {
                        code = readText();
                    } else if ("InstrInf".equals(n)) {
                        info = readText();
                    } else {
                        skipSubtree();
                    }
                } else if (ev == END_ELEMENT) {
                    break;
                }
            }
            // Both fields may be null when the element has neither `Cd` nor `InstrInf`; an entry
            // is still added to the transaction's list.
            return new MigrationInstructionForAgent(code, info);
        }

        private MigrationPaymentTypeInfo parsePaymentTypeInfo()
                throws XMLStreamException {
            MigrationPaymentTypeInfo.Builder b = MigrationPaymentTypeInfo.builder();
            // Reflects only the last `CtgyPurp` read. The finding is deferred until after the loop
            // so at most one is raised per `PmtTpInf`.
            boolean categoryNormalized = false;
            while (reader.hasNext()) {
                int ev = reader.next();
                if (ev == START_ELEMENT) {
                    String n = reader.getLocalName();
                    if ("InstrPrty".equals(n)) {
                        b.instructionPriority(readText());
                    } else if ("SvcLvl".equals(n)) {
                        String[] cp = parseCodeChoice();
                        b.serviceLevelCode(cp[0]);
                        b.serviceLevelProprietary(cp[1]);
                    } else if ("ClrChanl".equals(n)) {
                        b.clearingChannel(readText());
                    } else if ("LclInstrm".equals(n)) {
                        String[] cp = parseCodeChoice();
                        b.localInstrumentCode(cp[0]);
                        b.localInstrumentProprietary(cp[1]);
                    } else if ("CtgyPurp".equals(n)) {
                        String[] cp = parseCodeChoice();
                        b.categoryPurposeCode(cp[0]);
                        b.categoryPurposeProprietary(cp[1]);
                        // A `CtgyPurp` with neither a code nor a proprietary value leaves the flag
                        // false and raises no finding.
                        categoryNormalized = cp[0] != null || cp[1] != null;
                    } else {
                        skipSubtree();
                    }
                } else if (ev == END_ELEMENT) {
                    break;
                }
            }
            // The finding is emitted after the loop, so its line and column come from where the
            // cursor stands at that point, near the end of the enclosing element, not from the
            // `CtgyPurp` start tag.
            if (categoryNormalized) {
                emitNormalized(MigrationFindingCode.CATEGORY_PURPOSE_NORMALIZED,
                        "CtgyPurp",
                        "A category purpose was normalized into a version-neutral "
                                + "code/proprietary representation.");
            }
            return b.build();
        }

        /**
         * Compares the DECLARED totals with the computed ones. A mismatch becomes
         * an integrity finding; both values are already retained by the
         * builders; nothing is corrected.
         */
        private void checkIntegrity(MigrationDocument document) {
            // Document-level checks use the header's declared values against counts and sums
            // computed by the document model. The group-level checks below compute the sum here
            // from the group's transactions.
            MigrationGroupHeader header = document.getGroupHeader();
            // The declared count is kept as text on the header and converted only for this
            // comparison. When `parseInt` yields null, no count check is made.
            Integer declaredCount = parseInt(header.getDeclaredTransactionCount());
            if (declaredCount != null
                    && declaredCount != document.getComputedTransactionCount()) {
                findings.add(MigrationExtractionFinding.integrity(
                        MigrationFindingCode.TRANSACTION_COUNT_MISMATCH, "NbOfTxs",
                        "The declared number of transactions (" + declaredCount
                                + ") does not match the "
                                + transactionCountPhrase(
                                        document.getComputedTransactionCount())
                                + " found; both values are retained.",
                        MigrationSourceLocation.document()));
            }
            // `compareTo` ignores scale, so a declared 100.00 matches a computed 100.0 and raises
            // no finding, where `equals` would differ.
            BigDecimal declaredSum = header.getDeclaredControlSum();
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
            // Each group is checked independently. A mismatch in one group does not suppress
            // checks of the others or of the header totals.
            for (MigrationPaymentGroup group : document.getPaymentGroups()) {
                Integer groupDeclared = parseInt(group.getDeclaredTransactionCount());
                int actual = group.getTransactions().size();
                // Group findings are located by source index only. No line or column is recorded,
                // because the cursor has already left the group.
                MigrationSourceLocation loc = MigrationSourceLocation.builder()
                        .paymentGroupIndex(group.getSourceIndex())
                        .elementPath("PmtInf[" + group.getSourceIndex() + "]").build();
                // For example, a declared `NbOfTxs` of "3" in a group holding two `CdtTrfTxInf`
                // elements adds one count-mismatch finding for that group.
                if (groupDeclared != null && groupDeclared != actual) {
                    findings.add(MigrationExtractionFinding.integrity(
                            MigrationFindingCode.TRANSACTION_COUNT_MISMATCH, "NbOfTxs",
                            "The declared number of transactions in payment group "
                                    + group.getSourceIndex() + " (" + groupDeclared
                                    + ") does not match the "
                                    + transactionCountPhrase(actual)
                                    + " found; both values are retained.", loc));
                }
                BigDecimal groupDeclaredSum = group.getDeclaredControlSum();
                if (groupDeclaredSum != null) {
                    // The sum starts from zero, so a group with a declared sum but no transactions
                    // compares against 0.
                    BigDecimal groupSum = BigDecimal.ZERO;
                    for (MigrationTransaction tx : group.getTransactions()) {
                        // Transactions without an instructed amount, such as those with only an
                        // equivalent amount, are skipped rather than counted as zero-valued
                        // errors.
                        if (tx.getInstructedAmount() != null
                                && tx.getInstructedAmount().getValue() != null) {
                            groupSum = groupSum.add(tx.getInstructedAmount().getValue());
                        }
                    }
                    // For example, a declared 100.00 against amounts 60.0 and 40 gives a computed
                    // 100.0; `compareTo` returns 0, so no finding is added.
                    if (groupDeclaredSum.compareTo(groupSum) != 0) {
                        findings.add(MigrationExtractionFinding.integrity(
                                MigrationFindingCode.CONTROL_SUM_MISMATCH, "CtrlSum",
                                "The declared control sum in payment group "
                                        + group.getSourceIndex() + " ("
                                        + groupDeclaredSum.toPlainString()
                                        + ") does not match the computed sum ("
                                        + groupSum.toPlainString()
                                        + "); both values are retained.", loc));
                    }
                }
            }
        }

        /**
         * Builds finding locations from the cursor context, for example
         * "PmtInf[2]/CdtTrfTxInf[5]/ChqInstr"; the transaction index in the path is the one within
         * its payment group.
         */
        @Override
        protected MigrationSourceLocation loc(String element) {
            // The location's `transactionIndex` is the global counter, while the path uses the
            // in-group index. For the fourth transaction overall, being first in group 2, this
            // gives index 4 and path "PmtInf[2]/CdtTrfTxInf[1]/…".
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
            // Path segments are joined with '/' only between non-empty parts. With no group, no
            // transaction and a null element, no path is set at all.
            StringBuilder p = new StringBuilder();
            if (curGroupIndex != null) {
                p.append("PmtInf[").append(curGroupIndex).append(']');
            }
            if (curTxIndex != null) {
                if (p.length() > 0) {
                    p.append('/');
                }
                // The path text uses `curGroupTxIndex`, not `curTxIndex`; they differ from the
                // second group on.
                p.append("CdtTrfTxInf[").append(curGroupTxIndex).append(']');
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
            // Line and column reflect the cursor's position at the moment the finding is raised,
            // so callers emit before skipping a subtree to point at its start.
            Location location = reader.getLocation();
            if (location != null) {
                // StAX reports -1 for an unknown line or column, so only positive values are
                // recorded.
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
