/*
 * Maps an ISO 20022 pain.008.001.08 customer direct debit initiation document onto a tree of
 * JAXB-bound classes. The root Document008 holds one group header and a list of payment
 * information blocks, and each block holds a list of direct debit transactions. Every class uses
 * field access, so JAXB reads and writes the annotated fields directly and the getters serve only
 * Java callers. Callers build the tree through constructors and the static factories and hand the
 * root to a marshaller, while unmarshalling goes through the no-argument constructors. Null fields
 * are dropped from the output, a few final fields write fixed codes on every instance, and
 * amounts, counts and dates are plain strings formatted by whoever builds the tree.
 */
package com.brirelio.model.pain008;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Makes this class the XML root, so marshalling a Document008 writes a Document element in the
 * pain.008.001.08 namespace with CstmrDrctDbtInitn as its child.
 */
@XmlRootElement(name = "Document", namespace = "urn:iso:std:iso:20022:tech:xsd:pain.008.001.08")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document008 {

    @XmlElement(name = "CstmrDrctDbtInitn")
    private CustomerDirectDebitInitiation customerDirectDebitInitiation;

    /**
     * JAXB needs this constructor to create the root when unmarshalling; the initiation field
     * stays null until JAXB fills it.
     */
    public Document008() {
    }

    public Document008(CustomerDirectDebitInitiation customerDirectDebitInitiation) {
        this.customerDirectDebitInitiation = customerDirectDebitInitiation;
    }

    /**
     * Returns null for a root built with the no-argument constructor and not yet filled.
     */
    public CustomerDirectDebitInitiation getCustomerDirectDebitInitiation() {
        return customerDirectDebitInitiation;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CustomerDirectDebitInitiation {

        @XmlElement(name = "GrpHdr")
        private GroupHeader groupHeader;

        /**
         * Repeated element: each list entry becomes one PmtInf element in list order, and an empty
         * list writes none.
         */
        @XmlElement(name = "PmtInf")
        private List<PaymentInformation> paymentInformation = new ArrayList<>();

        public CustomerDirectDebitInitiation() {
        }

        /**
         * Stores the caller's list itself, so later changes to it show up in the output. Passing
         * null replaces the default empty list, and the getter then returns null.
         */
        public CustomerDirectDebitInitiation(GroupHeader groupHeader, List<PaymentInformation> paymentInformation) {
            this.groupHeader = groupHeader;
            this.paymentInformation = paymentInformation;
        }

        public GroupHeader getGroupHeader() {
            return groupHeader;
        }

        public List<PaymentInformation> getPaymentInformation() {
            return paymentInformation;
        }
    }

    /**
     * Header values are stored exactly as passed. Nothing here derives NbOfTxs or CtrlSum from the
     * transactions, so matching them is up to the caller; for example, three transactions of 10.00
     * each would go with 3 and 30.00.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GroupHeader {

        @XmlElement(name = "MsgId")
        private String messageIdentification;

        /**
         * The creation timestamp is kept as text and written verbatim, so its format is whatever
         * the caller supplies.
         */
        @XmlElement(name = "CreDtTm")
        private String creationDateTime;

        @XmlElement(name = "NbOfTxs")
        private String numberOfTransactions;

        @XmlElement(name = "CtrlSum")
        private String controlSum;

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
     * Used for the initiating party, the creditor and the debtor. The Id element is optional and
     * is omitted when identification is null, as with the one-argument constructor.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Party {

        @XmlElement(name = "Nm")
        private String name;

        @XmlElement(name = "Id")
        private OrganisationPartyIdentification identification;

        public Party() {
        }

        public Party(String name) {
            this.name = name;
        }

        public Party(String name, OrganisationPartyIdentification identification) {
            this.name = name;
            this.identification = identification;
        }

        public String getName() {
            return name;
        }

        public OrganisationPartyIdentification getIdentification() {
            return identification;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OrganisationPartyIdentification {

        /**
         * Only the organisation branch, OrgId/Othr, is modelled for a party identification.
         */
        @XmlElement(name = "OrgId")
        private OrganisationIdentification organisationIdentification;

        /**
         * Builds the whole Id/OrgId/Othr chain in one call. A null id returns null, so the party
         * gets no Id element even if scheme or issuer values were given. Example: of("123", "A",
         * "B", null) gives Othr with Id 123 and SchmeNm/Cd A, with no Prtry and no Issr.
         */
        public static OrganisationPartyIdentification of(String id, String schemeCode, String schemeProprietary, String issuer) {
            if (id == null) {
                return null;
            }
            OrganisationPartyIdentification result = new OrganisationPartyIdentification();
            result.organisationIdentification = new OrganisationIdentification();
            result.organisationIdentification.other = new GenericOrganisationIdentification();
            result.organisationIdentification.other.id = id;
            result.organisationIdentification.other.schemeName = OrganisationSchemeName.of(schemeCode, schemeProprietary);
            result.organisationIdentification.other.issuer = issuer;
            return result;
        }

        /**
         * Null-safe shortcut past OrgId, returning null when the party was unmarshalled without
         * one.
         */
        public GenericOrganisationIdentification getOther() {
            return organisationIdentification == null ? null : organisationIdentification.other;
        }
    }

    /**
     * Has no constructors or getters of its own; only the enclosing factory and getOther read or
     * set its field, which Java allows within the same top-level class.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OrganisationIdentification {

        @XmlElement(name = "Othr")
        private GenericOrganisationIdentification other;
    }

    /**
     * propOrder fixes the child order as Id, SchmeNm, Issr. The entries name Java fields, so
     * renaming a field without updating this list makes JAXB reject the class when building its
     * context.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"id", "schemeName", "issuer"})
    public static class GenericOrganisationIdentification {

        @XmlElement(name = "Id")
        private String id;

        @XmlElement(name = "SchmeNm")
        private OrganisationSchemeName schemeName;

        @XmlElement(name = "Issr")
        private String issuer;

        public String getId() {
            return id;
        }

        // Both scheme getters return null when no scheme name was set, which is what the factory
        // does when it receives neither a code nor a proprietary value.
        public String getSchemeCode() {
            return schemeName == null ? null : schemeName.code;
        }

        public String getSchemeProprietary() {
            return schemeName == null ? null : schemeName.proprietary;
        }

        public String getIssuer() {
            return issuer;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OrganisationSchemeName {

        @XmlElement(name = "Cd")
        private String code;

        @XmlElement(name = "Prtry")
        private String proprietary;

        /**
         * Returns null when both inputs are null, so no empty SchmeNm element is written. Example:
         * of(null, "B") keeps only Prtry B.
         */
        static OrganisationSchemeName of(String code, String proprietary) {
            if (code == null && proprietary == null) {
                return null;
            }
            OrganisationSchemeName name = new OrganisationSchemeName();
            // Code and proprietary are alternatives; the code wins when both are given
            name.code = code;
            name.proprietary = code == null ? proprietary : null;
            return name;
        }
    }

    /**
     * One PmtInf block writes the creditor, creditor account, agent, collection date and payment
     * type once for all transactions in its list.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PaymentInformation {

        @XmlElement(name = "PmtInfId")
        private String paymentInformationIdentification;

        /**
         * Final with an initializer, so every PmtInf carries PmtMtd DD whichever constructor built
         * it; neither constructor touches this field.
         */
        @XmlElement(name = "PmtMtd")
        private final String paymentMethod = "DD";

        @XmlElement(name = "PmtTpInf")
        private PaymentTypeInformation paymentTypeInformation;

        @XmlElement(name = "ReqdColltnDt")
        private String requestedCollectionDate;

        @XmlElement(name = "Cdtr")
        private Party creditor;

        @XmlElement(name = "CdtrAcct")
        private Account creditorAccount;

        @XmlElement(name = "CdtrAgt")
        private Agent creditorAgent;

        /**
         * Fixed charge bearer code SLEV, written on every block in the same way as the payment
         * method.
         */
        @XmlElement(name = "ChrgBr")
        private final String chargeBearer = "SLEV";

        @XmlElement(name = "CdtrSchmeId")
        private CreditorSchemeIdentification creditorSchemeIdentification;

        /**
         * Each entry becomes one DrctDbtTxInf element. As with the group's list, the constructor
         * keeps the caller's list, and a null argument replaces the default empty one.
         */
        @XmlElement(name = "DrctDbtTxInf")
        private List<DirectDebitTransaction> directDebitTransactionInformation = new ArrayList<>();

        public PaymentInformation() {
        }

        /**
         * Any reference argument may be null, which leaves its element out; PmtMtd and ChrgBr are
         * still written.
         */
        public PaymentInformation(String paymentInformationIdentification, PaymentTypeInformation paymentTypeInformation,
                                  String requestedCollectionDate, Party creditor, Account creditorAccount, Agent creditorAgent,
                                  CreditorSchemeIdentification creditorSchemeIdentification,
                                  List<DirectDebitTransaction> directDebitTransactionInformation) {
            this.paymentInformationIdentification = paymentInformationIdentification;
            this.paymentTypeInformation = paymentTypeInformation;
            this.requestedCollectionDate = requestedCollectionDate;
            this.creditor = creditor;
            this.creditorAccount = creditorAccount;
            this.creditorAgent = creditorAgent;
            this.creditorSchemeIdentification = creditorSchemeIdentification;
            this.directDebitTransactionInformation = directDebitTransactionInformation;
        }

        public String getPaymentInformationIdentification() {
            return paymentInformationIdentification;
        }

        public PaymentTypeInformation getPaymentTypeInformation() {
            return paymentTypeInformation;
        }

        public String getRequestedCollectionDate() {
            return requestedCollectionDate;
        }

        public Party getCreditor() {
            return creditor;
        }

        public Account getCreditorAccount() {
            return creditorAccount;
        }

        public Agent getCreditorAgent() {
            return creditorAgent;
        }

        public CreditorSchemeIdentification getCreditorSchemeIdentification() {
            return creditorSchemeIdentification;
        }

        public List<DirectDebitTransaction> getDirectDebitTransactionInformation() {
            return directDebitTransactionInformation;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PaymentTypeInformation {

        /**
         * SvcLvl is always present with ServiceLevel's fixed code, because the field is final and
         * initialised here rather than in a constructor.
         */
        @XmlElement(name = "SvcLvl")
        private final ServiceLevel serviceLevel = new ServiceLevel();

        @XmlElement(name = "LclInstrm")
        private LocalInstrument localInstrument;

        @XmlElement(name = "SeqTp")
        private String sequenceType;

        public PaymentTypeInformation() {
        }

        /**
         * Wraps the scheme code in a LocalInstrument and stores the sequence type as given,
         * without checking its value.
         */
        public PaymentTypeInformation(String schemeCode, String sequenceType) {
            this.localInstrument = new LocalInstrument(schemeCode);
            this.sequenceType = sequenceType;
        }

        /**
         * Reads LclInstrm's Cd and returns null when the no-argument constructor left
         * localInstrument unset.
         */
        public String getLocalInstrumentCode() {
            return localInstrument == null ? null : localInstrument.code;
        }

        public String getSequenceType() {
            return sequenceType;
        }
    }

    /**
     * Has no constructor arguments or setters, so its only content is the constant code.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ServiceLevel {

        @XmlElement(name = "Cd")
        private final String code = "SEPA";
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LocalInstrument {

        @XmlElement(name = "Cd")
        private String code;

        public LocalInstrument() {
        }

        public LocalInstrument(String code) {
            this.code = code;
        }
    }

    /**
     * The creditor scheme id sits four levels deep, in Id/PrvtId/Othr/Id; the one-argument
     * constructor builds that whole chain from a single string.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CreditorSchemeIdentification {

        @XmlElement(name = "Id")
        private PartyPrivateIdentification identification;

        public CreditorSchemeIdentification() {
        }

        public CreditorSchemeIdentification(String creditorId) {
            this.identification = new PartyPrivateIdentification(creditorId);
        }

        /**
         * Walks the chain and returns null at the first missing level. That covers instances from
         * the no-argument constructor and unmarshalled input that lacks PrvtId or Othr.
         */
        public String getCreditorId() {
            if (identification == null || identification.privateIdentification == null
                    || identification.privateIdentification.other == null) {
                return null;
            }
            return identification.privateIdentification.other.id;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PartyPrivateIdentification {

        @XmlElement(name = "PrvtId")
        private PrivateIdentification privateIdentification;

        public PartyPrivateIdentification() {
        }

        public PartyPrivateIdentification(String creditorId) {
            this.privateIdentification = new PrivateIdentification(creditorId);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PrivateIdentification {

        @XmlElement(name = "Othr")
        private GenericPersonIdentification other;

        public PrivateIdentification() {
        }

        public PrivateIdentification(String creditorId) {
            this.other = new GenericPersonIdentification(creditorId);
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GenericPersonIdentification {

        @XmlElement(name = "Id")
        private String id;

        /**
         * Final and initialised, so every GenericPersonIdentification writes SchmeNm/Prtry SEPA
         * next to its Id.
         */
        @XmlElement(name = "SchmeNm")
        private final SchemeName schemeName = new SchemeName();

        public GenericPersonIdentification() {
        }

        public GenericPersonIdentification(String id) {
            this.id = id;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SchemeName {

        @XmlElement(name = "Prtry")
        private final String proprietary = "SEPA";
    }

    /**
     * Only the IBAN form of account id is modelled; getIban returns null when no identification
     * was set.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Account {

        @XmlElement(name = "Id")
        private AccountIdentification identification;

        public Account() {
        }

        public Account(String iban) {
            this.identification = new AccountIdentification(iban);
        }

        public String getIban() {
            return identification == null ? null : identification.iban;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AccountIdentification {

        @XmlElement(name = "IBAN")
        private String iban;

        public AccountIdentification() {
        }

        public AccountIdentification(String iban) {
            this.iban = iban;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Agent {

        @XmlElement(name = "FinInstnId")
        private FinancialInstitutionIdentification financialInstitutionIdentification;

        public Agent() {
        }

        /**
         * Private, so code outside Document008 creates filled agents only through
         * ofBicOrNotProvided; the public no-argument constructor is what JAXB uses.
         */
        private Agent(FinancialInstitutionIdentification financialInstitutionIdentification) {
            this.financialInstitutionIdentification = financialInstitutionIdentification;
        }

        /**
         * Null, empty or whitespace-only input gives FinInstnId/Othr/Id NOTPROVIDED instead of a
         * BIC. Any other input is trimmed first, so "  ABC  " becomes BICFI ABC.
         */
        public static Agent ofBicOrNotProvided(String bic) {
            if (bic == null || bic.trim().isEmpty()) {
                return new Agent(FinancialInstitutionIdentification.notProvided());
            }
            return new Agent(FinancialInstitutionIdentification.ofBic(bic.trim()));
        }

        /**
         * Also returns null for a NOTPROVIDED agent, because that form never sets bicfi.
         */
        public String getBic() {
            return financialInstitutionIdentification == null ? null : financialInstitutionIdentification.bicfi;
        }
    }

    /**
     * The two factories each fill exactly one of BICFI and Othr, so an identification built by
     * them never carries both.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FinancialInstitutionIdentification {

        @XmlElement(name = "BICFI")
        private String bicfi;

        @XmlElement(name = "Othr")
        private GenericFinancialIdentification other;

        static FinancialInstitutionIdentification ofBic(String bicfi) {
            FinancialInstitutionIdentification id = new FinancialInstitutionIdentification();
            id.bicfi = bicfi;
            return id;
        }

        static FinancialInstitutionIdentification notProvided() {
            FinancialInstitutionIdentification id = new FinancialInstitutionIdentification();
            id.other = new GenericFinancialIdentification("NOTPROVIDED");
            return id;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GenericFinancialIdentification {

        @XmlElement(name = "Id")
        private String id;

        public GenericFinancialIdentification() {
        }

        public GenericFinancialIdentification(String id) {
            this.id = id;
        }
    }

    /**
     * Each reference field maps to one child element of a DrctDbtTxInf entry and is left out when
     * null.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DirectDebitTransaction {

        @XmlElement(name = "PmtId")
        private PaymentIdentification paymentIdentification;

        @XmlElement(name = "InstdAmt")
        private InstructedAmount instructedAmount;

        @XmlElement(name = "DrctDbtTx")
        private DirectDebitTransactionDetails directDebitTransactionDetails;

        @XmlElement(name = "DbtrAgt")
        private Agent debtorAgent;

        @XmlElement(name = "Dbtr")
        private Party debtor;

        @XmlElement(name = "DbtrAcct")
        private Account debtorAccount;

        @XmlElement(name = "RmtInf")
        private RemittanceInformation remittanceInformation;

        public DirectDebitTransaction() {
        }

        public DirectDebitTransaction(PaymentIdentification paymentIdentification, InstructedAmount instructedAmount,
                                      DirectDebitTransactionDetails directDebitTransactionDetails, Agent debtorAgent,
                                      Party debtor, Account debtorAccount, RemittanceInformation remittanceInformation) {
            this.paymentIdentification = paymentIdentification;
            this.instructedAmount = instructedAmount;
            this.directDebitTransactionDetails = directDebitTransactionDetails;
            this.debtorAgent = debtorAgent;
            this.debtor = debtor;
            this.debtorAccount = debtorAccount;
            this.remittanceInformation = remittanceInformation;
        }

        public PaymentIdentification getPaymentIdentification() {
            return paymentIdentification;
        }

        public InstructedAmount getInstructedAmount() {
            return instructedAmount;
        }

        public DirectDebitTransactionDetails getDirectDebitTransactionDetails() {
            return directDebitTransactionDetails;
        }

        public Agent getDebtorAgent() {
            return debtorAgent;
        }

        public Party getDebtor() {
            return debtor;
        }

        public Account getDebtorAccount() {
            return debtorAccount;
        }

        public RemittanceInformation getRemittanceInformation() {
            return remittanceInformation;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PaymentIdentification {

        @XmlElement(name = "EndToEndId")
        private String endToEndIdentification;

        public PaymentIdentification() {
        }

        public PaymentIdentification(String endToEndIdentification) {
            this.endToEndIdentification = endToEndIdentification;
        }

        public String getEndToEndIdentification() {
            return endToEndIdentification;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class InstructedAmount {

        @XmlValue
        private String value;

        @XmlAttribute(name = "Ccy")
        private String currency;

        public InstructedAmount() {
        }

        public InstructedAmount(String value, String currency) {
            this.value = value;
            this.currency = currency;
        }

        public String getValue() {
            return value;
        }

        public String getCurrency() {
            return currency;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DirectDebitTransactionDetails {

        /**
         * Only mandate-related information is modelled under DrctDbtTx.
         */
        @XmlElement(name = "MndtRltdInf")
        private MandateRelatedInformation mandateRelatedInformation;

        public DirectDebitTransactionDetails() {
        }

        public DirectDebitTransactionDetails(MandateRelatedInformation mandateRelatedInformation) {
            this.mandateRelatedInformation = mandateRelatedInformation;
        }

        public MandateRelatedInformation getMandateRelatedInformation() {
            return mandateRelatedInformation;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MandateRelatedInformation {

        @XmlElement(name = "MndtId")
        private String mandateIdentification;

        /**
         * The signature date is kept as text and written unchanged, like the other dates in this
         * model.
         */
        @XmlElement(name = "DtOfSgntr")
        private String dateOfSignature;

        public MandateRelatedInformation() {
        }

        public MandateRelatedInformation(String mandateIdentification, String dateOfSignature) {
            this.mandateIdentification = mandateIdentification;
            this.dateOfSignature = dateOfSignature;
        }

        public String getMandateIdentification() {
            return mandateIdentification;
        }

        public String getDateOfSignature() {
            return dateOfSignature;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RemittanceInformation {

        /**
         * Only free-text remittance is modelled. A null value drops the Ustrd element, but the
         * RmtInf element around it is still written.
         */
        @XmlElement(name = "Ustrd")
        private String unstructured;

        public RemittanceInformation() {
        }

        public RemittanceInformation(String unstructured) {
            this.unstructured = unstructured;
        }

        public String getUnstructured() {
            return unstructured;
        }
    }
}
