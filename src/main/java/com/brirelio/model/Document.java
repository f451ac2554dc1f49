package com.brirelio.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Root of a pain.001.001.02 message; marshalling this class yields the Document element whose
 * single child is the {@code pain.001.001.02} payload: one group header and one payment block.
 *
 * <p>The fields of every class are declared in the element order of the schema. What .02 cannot
 * carry (the initiating party identifier's scheme, the debtor's and creditors' addresses) is kept
 * in transient fields, so the .03 and .09 writers can still write it.
 */
@XmlRootElement(name = "Document")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document {

    @XmlElement(name = "pain.001.001.02")
    private Pain pain;

    public Document() {
    }

    public Document(Pain pain) {
        this.pain = pain;
    }

    public Pain getPain() {
        return pain;
    }

    /** The {@code pain.001.001.02} payload. The .02 schema allows exactly one payment block. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Pain {

        @XmlElement(name = "GrpHdr")
        private GroupHeader groupHeader;

        @XmlElement(name = "PmtInf")
        private PaymentInformation paymentInformation;

        public Pain() {
        }

        public Pain(GroupHeader groupHeader, PaymentInformation paymentInformation) {
            this.groupHeader = groupHeader;
            this.paymentInformation = paymentInformation;
        }

        public GroupHeader getGroupHeader() {
            return groupHeader;
        }

        public PaymentInformation getPaymentInformation() {
            return paymentInformation;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GroupHeader {

        @XmlElement(name = "MsgId")
        private String messageIdentification;

        /** Local date and time without zone, for example "2024-05-01T09:30:00". */
        @XmlElement(name = "CreDtTm")
        private String creationDateTime;

        /**
         * Counts and sums are kept as preformatted strings; nothing here checks that they agree
         * with the transactions actually listed.
         */
        @XmlElement(name = "NbOfTxs")
        private String numberOfTransactions;

        @XmlElement(name = "CtrlSum")
        private String controlSum;

        /** The SEPA .02 schema allows only grouped messages (GRPD). */
        @XmlElement(name = "Grpg")
        private String grouping = "GRPD";

        @XmlElement(name = "InitgPty")
        private Party initiatingParty;

        public GroupHeader() {
        }

        public GroupHeader(String messageIdentification, String creationDateTime, String numberOfTransactions,
                           String controlSum, Party initiatingParty) {
            this.messageIdentification = messageIdentification;
            this.creationDateTime = creationDateTime;
            this.numberOfTransactions = numberOfTransactions;
            this.controlSum = controlSum;
            this.initiatingParty = initiatingParty;
        }

        public String getMessageIdentification() {
            return messageIdentification;
        }

        public String getCreationDateTime() {
            return creationDateTime;
        }

        public String getNumberOfTransactions() {
            return numberOfTransactions;
        }

        public String getControlSum() {
            return controlSum;
        }

        public Party getInitiatingParty() {
            return initiatingParty;
        }
    }

    /**
     * A party written as its name and, for the initiating party, its identifier
     * ({@code Id/OrgId/PrtryId}). The full identifier, scheme included, and the postal address are
     * kept for the .03 and .09 writers only.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Party {

        @XmlElement(name = "Nm")
        private String name;

        @XmlElement(name = "Id")
        private PartyIdentification identification;

        @XmlTransient
        private InitiatingPartyIdentifier identifier;

        @XmlTransient
        private PostalAddress postalAddress;

        public Party() {
        }

        public Party(String name) {
            this.name = name;
        }

        /** A party with an identifier; a null identifier, or one without an id, writes no Id. */
        public Party(String name, InitiatingPartyIdentifier identifier) {
            this.name = name;
            this.identifier = identifier;
            this.identification = PartyIdentification.of(identifier);
        }

        public String getName() {
            return name;
        }

        /** The identifier with its scheme and issuer, or {@code null}. */
        public InitiatingPartyIdentifier getIdentifier() {
            return identifier;
        }

        /** The postal address (not written in .02), or {@code null}. */
        public PostalAddress getPostalAddress() {
            return postalAddress;
        }

        public void setPostalAddress(PostalAddress postalAddress) {
            this.postalAddress = postalAddress;
        }
    }

    /** {@code Id/OrgId/PrtryId}: .02 holds the identifier and its issuer, but no scheme name. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PartyIdentification {

        @XmlElement(name = "OrgId")
        private OrganisationIdentification organisationIdentification;

        static PartyIdentification of(InitiatingPartyIdentifier identifier) {
            if (identifier == null || identifier.getId() == null) {
                return null;
            }
            PartyIdentification result = new PartyIdentification();
            result.organisationIdentification = new OrganisationIdentification();
            result.organisationIdentification.proprietaryIdentification = new ProprietaryIdentification();
            result.organisationIdentification.proprietaryIdentification.id = identifier.getId();
            result.organisationIdentification.proprietaryIdentification.issuer = identifier.getIssuer();
            return result;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OrganisationIdentification {

        @XmlElement(name = "PrtryId")
        private ProprietaryIdentification proprietaryIdentification;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ProprietaryIdentification {

        @XmlElement(name = "Id")
        private String id;

        @XmlElement(name = "Issr")
        private String issuer;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PaymentInformation {

        @XmlElement(name = "PmtInfId")
        private String paymentInformationIdentification;

        @XmlElement(name = "PmtMtd")
        private String paymentMethod = "TRF";

        @XmlElement(name = "PmtTpInf")
        private PaymentTypeInformation paymentTypeInformation = new PaymentTypeInformation();

        /** The requested execution date, yyyy-MM-dd. */
        @XmlElement(name = "ReqdExctnDt")
        private String requestedExecutionDate;

        @XmlElement(name = "Dbtr")
        private Party debtor;

        @XmlElement(name = "DbtrAcct")
        private CreditorAccount debtorAccount;

        @XmlElement(name = "DbtrAgt")
        private CreditorAgent debtorAgent;

        @XmlElement(name = "ChrgBr")
        private String chargeBearer = "SLEV";

        @XmlElement(name = "CdtTrfTxInf")
        private List<CreditTransferTransactionInformation> creditTransferTransactionInformation = new ArrayList<>();

        public PaymentInformation() {
        }

        /**
         * The debtor's account and bank have the same shape as the creditor's, so they reuse
         * {@link CreditorAccount} and {@link CreditorAgent}. The list is stored as given.
         */
        public PaymentInformation(String paymentInformationIdentification, String requestedExecutionDate,
                                  Party debtor, CreditorAccount debtorAccount, CreditorAgent debtorAgent,
                                  List<CreditTransferTransactionInformation> creditTransferTransactionInformation) {
            this.paymentInformationIdentification = paymentInformationIdentification;
            this.requestedExecutionDate = requestedExecutionDate;
            this.debtor = debtor;
            this.debtorAccount = debtorAccount;
            this.debtorAgent = debtorAgent;
            this.creditTransferTransactionInformation = creditTransferTransactionInformation;
        }

        public String getPaymentInformationIdentification() {
            return paymentInformationIdentification;
        }

        /** Always {@code TRF}. */
        public String getPaymentMethod() {
            return paymentMethod;
        }

        /** Always {@code SEPA}. */
        public String getServiceLevelCode() {
            return paymentTypeInformation.serviceLevel.code;
        }

        public String getRequestedExecutionDate() {
            return requestedExecutionDate;
        }

        public Party getDebtor() {
            return debtor;
        }

        public CreditorAccount getDebtorAccount() {
            return debtorAccount;
        }

        public CreditorAgent getDebtorAgent() {
            return debtorAgent;
        }

        /** Always {@code SLEV}. */
        public String getChargeBearer() {
            return chargeBearer;
        }

        public List<CreditTransferTransactionInformation> getCreditTransferTransactionInformation() {
            return creditTransferTransactionInformation;
        }
    }

    /** {@code PmtTpInf/SvcLvl/Cd}, always {@code SEPA}. */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PaymentTypeInformation {

        @XmlElement(name = "SvcLvl")
        private ServiceLevel serviceLevel = new ServiceLevel();
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ServiceLevel {

        @XmlElement(name = "Cd")
        private String code = "SEPA";
    }
}
