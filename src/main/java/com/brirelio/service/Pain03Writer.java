package com.brirelio.service;

import com.brirelio.model.CreditTransferTransactionInformation;
import com.brirelio.model.CreditorAccount;
import com.brirelio.model.CreditorAgent;
import com.brirelio.model.Document;
import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PostalAddress;
import com.brirelio.pro.schema.SepaSchema;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the pain.001.001.02 model as a pain.001.001.03 document ({@code CstmrCdtTrfInitn}), using
 * StAX. Unlike .02 it carries the initiating party identifier's scheme and the postal addresses,
 * and leaves out the creditor agent of a payment without BIC. {@link Pain09Writer} changes the
 * few elements that differ in .09.
 */
public class Pain03Writer implements PainWriter {

    private final String ns;

    public Pain03Writer() {
        this(SepaSchema.PAIN_001_001_03.getNamespaceUri());
    }

    Pain03Writer(String namespaceUri) {
        this.ns = namespaceUri;
    }

    @Override
    public void write(Document document, String outputFile) throws Exception {
        try (Writer out = Files.newBufferedWriter(Paths.get(outputFile), StandardCharsets.UTF_8)) {
            XMLStreamWriter stream = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            Xml w = new Xml(stream, ns);
            stream.writeStartDocument("UTF-8", "1.0");
            stream.setDefaultNamespace(ns);
            w.start("Document");
            stream.writeDefaultNamespace(ns);
            w.start("CstmrCdtTrfInitn");
            Document.GroupHeader header = document.getPain().getGroupHeader();
            writeGroupHeader(w, header);
            writePaymentInformation(w, document.getPain().getPaymentInformation(), header.getControlSum());
            w.end();
            w.end();
            stream.writeCharacters("\n");
            stream.writeEndDocument();
            stream.close();
        }
    }

    private void writeGroupHeader(Xml w, Document.GroupHeader header) throws XMLStreamException {
        w.start("GrpHdr");
        w.el("MsgId", header.getMessageIdentification());
        w.el("CreDtTm", header.getCreationDateTime());
        w.el("NbOfTxs", header.getNumberOfTransactions());
        w.el("CtrlSum", header.getControlSum());
        w.start("InitgPty");
        w.el("Nm", header.getInitiatingParty().getName());
        writeIdentifier(w, header.getInitiatingParty().getIdentifier());
        w.end();
        w.end();
    }

    /** {@code Id/OrgId/Othr}: the identifier, its scheme (code or proprietary name) and issuer. */
    private void writeIdentifier(Xml w, InitiatingPartyIdentifier identifier) throws XMLStreamException {
        if (identifier == null || identifier.getId() == null) {
            return;
        }
        w.start("Id");
        w.start("OrgId");
        w.start("Othr");
        w.el("Id", identifier.getId());
        if (identifier.hasScheme()) {
            w.start("SchmeNm");
            if (identifier.getSchemeCode() != null) {
                w.el("Cd", identifier.getSchemeCode());
            } else {
                w.el("Prtry", identifier.getSchemeProprietary());
            }
            w.end();
        }
        w.el("Issr", identifier.getIssuer());
        w.end();
        w.end();
        w.end();
    }

    /** The single payment block; its count and control sum are those of the whole message. */
    private void writePaymentInformation(Xml w, Document.PaymentInformation payment, String controlSum)
            throws XMLStreamException {
        w.start("PmtInf");
        w.el("PmtInfId", payment.getPaymentInformationIdentification());
        w.el("PmtMtd", payment.getPaymentMethod());
        w.el("NbOfTxs", Integer.toString(payment.getCreditTransferTransactionInformation().size()));
        w.el("CtrlSum", controlSum);
        w.start("PmtTpInf");
        w.start("SvcLvl");
        w.el("Cd", payment.getServiceLevelCode());
        w.end();
        w.end();
        writeExecutionDate(w, payment.getRequestedExecutionDate());
        writeParty(w, "Dbtr", payment.getDebtor().getName(), payment.getDebtor().getPostalAddress());
        writeAccount(w, "DbtrAcct", payment.getDebtorAccount());
        writeAgent(w, "DbtrAgt", payment.getDebtorAgent());
        w.el("ChrgBr", payment.getChargeBearer());
        for (CreditTransferTransactionInformation tx : payment.getCreditTransferTransactionInformation()) {
            writeTransaction(w, tx);
        }
        w.end();
    }

    private void writeTransaction(Xml w, CreditTransferTransactionInformation tx) throws XMLStreamException {
        w.start("CdtTrfTxInf");
        w.start("PmtId");
        w.el("EndToEndId", tx.getPaymentIdentification().getEndToEndIdentification());
        w.end();
        w.start("Amt");
        w.amount("InstdAmt", tx.getAmount().getInstructedAmount().getCurrency(),
                tx.getAmount().getInstructedAmount().getInstructedAmount());
        w.end();
        writeAgent(w, "CdtrAgt", tx.getCreditorAgent());
        writeParty(w, "Cdtr", tx.getCreditor().getName(), tx.getCreditor().getPostalAddress());
        writeAccount(w, "CdtrAcct", tx.getCreditorAccount());
        if (tx.getRemittanceInformation() != null && !Xml.isBlank(tx.getRemittanceInformation().getUnstructured())) {
            w.start("RmtInf");
            w.el("Ustrd", tx.getRemittanceInformation().getUnstructured());
            w.end();
        }
        w.end();
    }

    private void writeParty(Xml w, String element, String name, PostalAddress address) throws XMLStreamException {
        w.start(element);
        w.el("Nm", name);
        if (address != null && !address.isEmpty()) {
            w.start("PstlAdr");
            writeAddress(w, address);
            w.end();
        }
        w.end();
    }

    private void writeAccount(Xml w, String element, CreditorAccount account) throws XMLStreamException {
        w.start(element);
        w.start("Id");
        w.el("IBAN", account.getAccountIdentification().getIban());
        w.end();
        w.end();
    }

    /** Left out when there is no BIC: the creditor agent is optional in .03 and .09. */
    private void writeAgent(Xml w, String element, CreditorAgent agent) throws XMLStreamException {
        if (agent == null || agent.getFinancialInstitutionIdentification() == null
                || Xml.isBlank(agent.getFinancialInstitutionIdentification().getBic())) {
            return;
        }
        w.start(element);
        w.start("FinInstnId");
        w.el(bicElement(), agent.getFinancialInstitutionIdentification().getBic());
        w.end();
        w.end();
    }

    /** .03 writes the date itself; .09 wraps it in {@code Dt}. */
    void writeExecutionDate(Xml w, String date) throws XMLStreamException {
        w.el("ReqdExctnDt", date);
    }

    /** .03 names the BIC {@code BIC}; .09 names it {@code BICFI}. */
    String bicElement() {
        return "BIC";
    }

    /**
     * The bundled .03 schema's address holds only the country and two free lines: street and
     * building number, then postcode and town.
     */
    void writeAddress(Xml w, PostalAddress address) throws XMLStreamException {
        w.el("Ctry", country(address));
        w.el("AdrLine", Xml.join(address.getStreet(), address.getBuildingNumber()));
        w.el("AdrLine", Xml.join(address.getPostcode(), address.getTown()));
    }

    /** The validator accepts a lower-case country, so it is upper-cased here. */
    static String country(PostalAddress address) {
        return address.getCountry() == null ? null : address.getCountry().trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Indenting StAX output: each element starts on its own line, two spaces per level, and blank
     * leaf values are left out.
     */
    static final class Xml {

        private final XMLStreamWriter w;
        private final String ns;
        private int depth;

        Xml(XMLStreamWriter w, String ns) {
            this.w = w;
            this.ns = ns;
        }

        void start(String name) throws XMLStreamException {
            indent();
            w.writeStartElement(ns, name);
            depth++;
        }

        void end() throws XMLStreamException {
            depth--;
            indent();
            w.writeEndElement();
        }

        /** A leaf element with its trimmed text, skipped entirely when the text is blank. */
        void el(String name, String text) throws XMLStreamException {
            if (isBlank(text)) {
                return;
            }
            indent();
            w.writeStartElement(ns, name);
            w.writeCharacters(text.trim());
            w.writeEndElement();
        }

        void amount(String name, String currency, String value) throws XMLStreamException {
            indent();
            w.writeStartElement(ns, name);
            w.writeAttribute("Ccy", currency);
            w.writeCharacters(value);
            w.writeEndElement();
        }

        private void indent() throws XMLStreamException {
            w.writeCharacters("\n");
            for (int i = 0; i < depth; i++) {
                w.writeCharacters("  ");
            }
        }

        /** The non-blank parts joined by a space, or null when all are blank. */
        static String join(String first, String second) {
            String joined = ((first == null ? "" : first.trim()) + " " + (second == null ? "" : second.trim())).trim();
            return joined.isEmpty() ? null : joined;
        }

        static boolean isBlank(String s) {
            return s == null || s.trim().isEmpty();
        }
    }
}
