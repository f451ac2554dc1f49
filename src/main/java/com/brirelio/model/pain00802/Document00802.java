/*
 * Models a pain.008.001.02 direct debit initiation as JAXB-bound classes: Document00802 wraps one
 * CustomerDirectDebitInitiation, which holds a group header and a list of payment information
 * blocks, each carrying its own list of direct debit transactions. Field access means the
 * annotated fields themselves are read and written, so each field maps to the XML element named in
 * its annotation, and a null field leaves its element out. Fixed scheme values (payment method,
 * charge bearer, service level, creditor scheme name) are final fields with inline values that
 * callers cannot set. Static factories build nested identification chains and drop optional parts
 * whose inputs are null.
 */
package com.brirelio.model.pain00802;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;


//--------------------------------------------------------------------------
//header, payments
//--------------------------------------------------------------------------
// The root element of a pain.008.001.02 XML document.
@XmlRootElement(name="Document", namespace="urn:iso:std:iso:20022:tech:xsd:pain.008.001.02")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document00802
{
    /**
     * The single CstmrDrctDbtInitn child; it stays null after the no-argument constructor until
     * JAXB or the other constructor fills it.
     */
    @XmlElement(name="CstmrDrctDbtInitn")
    private CustomerDirectDebitInitiation customerDirectDebitInitiation;

    /**
     * JAXB needs a no-argument constructor to create the root object when unmarshalling.
     */
    public Document00802()
    {
    }
    
    
    public Document00802(CustomerDirectDebitInitiation customerDirectDebitInitiation)
    {
        this.customerDirectDebitInitiation = customerDirectDebitInitiation;
    }
    
    
    /**
     * The only getter in this model; nested classes expose no accessors, so their content is
     * reached through the XML they produce.
     */
    public CustomerDirectDebitInitiation getCustomerDirectDebitInitiation()
    {
        return this.customerDirectDebitInitiation;
    }

    
    /**
     * Holds the GrpHdr and the PmtInf blocks of the message; each list entry becomes one repeated
     * PmtInf element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CustomerDirectDebitInitiation 
    {
        @XmlElement(name="GrpHdr")
        private GroupHeader groupHeader;
        
        /**
         * Starts as an empty list, so an instance built with the no-argument constructor writes a
         * GrpHdr with no PmtInf elements.
         */
        @XmlElement(name="PmtInf")
        private List<PaymentInformation> paymentInformation = new ArrayList<PaymentInformation>();
        
        
        public CustomerDirectDebitInitiation()
        {
        }
        
        
        /**
         * Keeps the caller's list reference rather than a copy, so entries added to that list
         * after construction still appear when the document is marshalled.
         */
        public CustomerDirectDebitInitiation(GroupHeader groupHeader, List<PaymentInformation> paymentInformation)
        {
            this.groupHeader = groupHeader;
            this.paymentInformation = paymentInformation;
        }
    }
    
    
    /**
     * Every scalar here is a String that is written verbatim; nothing in this class formats the
     * timestamp or checks the totals against the transactions.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GroupHeader
    {
        // Message identification
        @XmlElement(name="MsgId")
        private String messageIdentification;    

        // Creation date time
        // xml data type DateTime format is YYYY-MM-DDThh:mm:ss where T is date-time separator
        @XmlElement(name="CreDtTm")
        private String creationDateTime;

        /**
         * Written as given; nothing here counts the DirectDebitTransaction entries, so the caller
         * has to supply the matching count, e.g. "3" for three transactions across all PmtInf
         * blocks.
         */
        @XmlElement(name="NbOfTxs")
        private String numberOfTransactions;
        
        /**
         * Also caller-formatted text, e.g. "150.00" for transactions of 100.00 and 50.00; no
         * arithmetic is done on it.
         */
        @XmlElement(name="CtrlSum")
        private String controlSum;
        
        
        /**
         * Same Party type as creditor and debtor, so the initiating party can carry a name and an
         * optional organisation Id.
         */
        @XmlElement(name="InitgPty")
        private Party initiatingParty;

        
        public GroupHeader()
        {
        }
        
        /**
         * Stores each value unchanged; any argument passed as null makes its element disappear
         * from the output.
         */
        public GroupHeader(String messageIdentification,
                      String creationDateTime,
                      String numberOfTransactions,
                      String controlSum,
                      Party initiatingParty)
        {
            this.messageIdentification =  messageIdentification;
            this.creationDateTime =  creationDateTime;
            this.numberOfTransactions =  numberOfTransactions;
            this.controlSum =  controlSum;
            this.initiatingParty =  initiatingParty;
        }
    }
    
    
    /**
     * Party serialises as Nm plus an optional Id; the one-argument constructor leaves the
     * identification null so only Nm is written.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Party
    {
        // Name
        @XmlElement(name="Nm")
        private String name;
        
        // Organisation identification of the party
        @XmlElement(name="Id")
        private OrganisationPartyIdentification identification;
        
        
        /**
         * Used by JAXB; both fields stay null until set.
         */
        public Party()
        {
        }
        
        public Party(String name)
        {
            this.name =  name;
        }
        
        /**
         * Identification is typically built by OrganisationPartyIdentification.of, which may
         * return null and then drops the Id element.
         */
        public Party(String name, OrganisationPartyIdentification identification)
        {
            this.name =  name;
            this.identification =  identification;
        }
    }
    
    
    
    /**
     * Wraps the Id/OrgId level; the only way to populate it from outside is the static factory
     * below.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OrganisationPartyIdentification
    {
        @XmlElement(name="OrgId")
        private OrganisationIdentification organisationIdentification;
        
        
        /**
         * Builds the whole Id/OrgId/Othr chain in one call; with id "X" and every other argument
         * null the result writes only OrgId/Othr/Id, because SchmeNm and Issr are null and
         * skipped.
         */
        public static OrganisationPartyIdentification of(
                String id, String schemeCode, String schemeProprietary, String issuer)
        {
            // A null id means no organisation identification at all, so returning null removes the
            // enclosing Id element instead of writing an empty chain.
            if (id == null)
                return null;
            
            // bundle id, issuer and scheme into a xml representation
            OrganisationPartyIdentification result = new OrganisationPartyIdentification();
            result.organisationIdentification = new OrganisationIdentification();
            result.organisationIdentification.other = new GenericOrganisationIdentification();
            result.organisationIdentification.other.id = id;
            // Becomes null when both scheme inputs are null, which omits SchmeNm while keeping Id
            // and Issr.
            result.organisationIdentification.other.schemeName = OrganisationSchemeName.of(schemeCode, schemeProprietary);
            result.organisationIdentification.other.issuer = issuer;
            
            
            return result;
        }
    }
    
    
    // OrgId
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OrganisationIdentification
    {
        /**
         * Set only through OrganisationPartyIdentification.of, which writes it directly because
         * the classes share the outer class.
         */
        @XmlElement(name="Othr")
        private GenericOrganisationIdentification other;
    }

    
    
    // OrgId/Othr
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"id", "schemeName", "issuer"})
    public static class GenericOrganisationIdentification
    {
        // The propOrder on this class fixes the child order as Id, SchmeNm, Issr regardless of how
        // the fields are arranged.
        @XmlElement(name="Id")
        private String id;
        
        
        @XmlElement(name="SchmeNm")
        private OrganisationSchemeName schemeName;
        
        // Issuer
        @XmlElement(name="Issr")
        private String issuer;
    }

    
    
    // OrgId/Othr/SchmeNm
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class OrganisationSchemeName
    {
        /**
         * Cd and Prtry are alternatives; the factory below guarantees that at most one of them is
         * non-null.
         */
        @XmlElement(name="Cd")
        private String code;
        
        
        // either code or proprietary
        @XmlElement(name="Prtry")
        private String proprietary;

        /**
         * Package-private and reached from OrganisationPartyIdentification.of; returns null when
         * there is nothing to put in SchmeNm.
         */
        static OrganisationSchemeName of(String code, String proprietary)
        {
            // ignore scheme if code and proprietary are not specified
            if (code == null && proprietary == null)
                return null;
            
            // bundle code and proprietary into a xml representation.
            OrganisationSchemeName name = new OrganisationSchemeName();
            name.code = code;
            // Code takes precedence: of("CUST", "X") writes only Cd CUST, while of(null, "X")
            // writes only Prtry X.
            name.proprietary = code == null ? proprietary : null;
            return name;
        }
    }

    
    
//--------------------------------------------------------------------------
// PAYMENT
//--------------------------------------------------------------------------


    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PaymentInformation
    {
        /**
         * Identifier of this PmtInf block, written verbatim.
         */
        @XmlElement(name="PmtInfId")
        private String paymentInformationIdentification;
        
        
        /**
         * Final with an inline value, so every block is written with PmtMtd DD and no constructor
         * can change it.
         */
        @XmlElement(name="PmtMtd")
        private final String paymentMethod = "DD";
        
        
        /**
         * Holds the service level, local instrument and sequence type for all transactions in this
         * block.
         */
        @XmlElement(name="PmtTpInf")
        private PaymentTypeInformation paymentTypeInformation;

        
        // Date on which the direct debit instruction initiated by the debtor is to be handled by the 
        // debtor's agent.
        @XmlElement(name="ReqdColltnDt")
        private String requestedCollectionDate;  
        
        
        /**
         * The creditor reuses Party, so it can carry an organisation Id as well as a name.
         */
        @XmlElement(name="Cdtr")
        private Party creditor;
        
        
        /**
         * Creditor IBAN wrapped as CdtrAcct/Id/IBAN.
         */
        @XmlElement(name="CdtrAcct")
        private Account creditorAccount;
        
        
        /**
         * Usually produced by Agent.ofBicOrNotProvided, which substitutes NOTPROVIDED when no BIC
         * is given.
         */
        @XmlElement(name="CdtrAgt")
        private Agent creditorAgent;

        
        /**
         * Fixed ChrgBr value SLEV, final like the payment method and not settable by callers.
         */
        @XmlElement(name="ChrgBr")
        private final String chargeBearer = "SLEV";
        
        
        /**
         * Creditor identifier chain built from a single string by CreditorSchemeIdentification.
         */
        @XmlElement(name="CdtrSchmeId")
        private CreditorSchemeIdentification creditorSchemeIdentification;

        
        /**
         * One DrctDbtTxInf element per entry; an empty list writes none.
         */
        @XmlElement(name="DrctDbtTxInf")
        private List<DirectDebitTransaction> directDebitTransactionInformation = new ArrayList<DirectDebitTransaction>();
        
        
        /**
         * Used by JAXB; the transaction list starts empty and the other fields null.
         */
        public PaymentInformation()
        {
            
        }
        
        
        /**
         * Stores the transaction list by reference, so later additions to it are included when
         * marshalling.
         */
        public PaymentInformation(String paymentInformationIdentification,
                PaymentTypeInformation paymentTypeInformation,
                String requestedCollectionDate,
                Party creditor, 
                Account creditorAccount,
                Agent creditorAgent,
                CreditorSchemeIdentification creditorSchemeIdentification,
                List<DirectDebitTransaction> directDebitTransactionInformation)
        {
            this.paymentInformationIdentification = paymentInformationIdentification;
            this.paymentTypeInformation = paymentTypeInformation;
            this.requestedCollectionDate = requestedCollectionDate;
            this.creditor = creditor;
            this.creditorAccount = creditorAccount;
            this.creditorAgent  = creditorAgent ;
            this.creditorSchemeIdentification = creditorSchemeIdentification;
            this.directDebitTransactionInformation = directDebitTransactionInformation;
        }
    }
    
    
    /**
     * Every instance carries an SvcLvl with Cd SEPA because that field is final and initialised
     * inline; only the local instrument and sequence type vary.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PaymentTypeInformation
    {
        @XmlElement(name="SvcLvl")
        private final ServiceLevel serviceLevel = new ServiceLevel();
        
        
        @XmlElement(name="LclInstrm")
        private LocalInstrument localInstrument;
        
        
        // sequence type, e.g. FRST, RCUR, FNAL, OOFF
        @XmlElement(name="SeqTp")
        private String sequenceType;
        
        
        /**
         * Leaves the local instrument and sequence type null, so only SvcLvl is written.
         */
        public PaymentTypeInformation()
        {
        }
        
        
        /**
         * The scheme code is wrapped in a new LocalInstrument, giving LclInstrm/Cd; the sequence
         * type is written as SeqTp unchanged.
         */
        public PaymentTypeInformation(String schemeCode, String sequenceType)
        {
            this.localInstrument = new LocalInstrument(schemeCode);
            this.sequenceType = sequenceType;
        }
    }
    
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ServiceLevel
    {
        
        /**
         * Fixed value written as SvcLvl/Cd.
         */
        @XmlElement(name="Cd")
        private final String code = "SEPA";
        
        public ServiceLevel()
        {

        }
    }
    
    
    /**
     * Holds the LclInstrm/Cd code passed in by PaymentTypeInformation.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class LocalInstrument
    {
        @XmlElement(name="Cd")
        private String code;
        
        
        public LocalInstrument()
        {
            
        }
        
        
        public LocalInstrument(String code)
        {
            this.code = code;
        }
    }
    
    
    /**
     * One creditor identifier string is expanded into the full Id/PrvtId/Othr chain, with Id set
     * and SchmeNm/Prtry fixed to SEPA.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CreditorSchemeIdentification
    {
        
        @XmlElement(name="Id")
        private PartyPrivateIdentification identification;

        
        public CreditorSchemeIdentification()
        {
        }
        
        
        /**
         * Builds each nested level in turn, so a single call yields Id/PrvtId/Othr/Id plus the
         * fixed scheme name.
         */
        public CreditorSchemeIdentification(String creditorId)
        {
            this.identification = new PartyPrivateIdentification(creditorId);
        }
    }
    
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PartyPrivateIdentification
    {
        /**
         * PrvtId level of the creditor scheme chain.
         */
        @XmlElement(name="PrvtId")
        private PrivateIdentification privateIdentification;

        
        public PartyPrivateIdentification()
        {
            
        }
        
        
        public PartyPrivateIdentification(String creditorId)
        {
            // Passes the identifier down one more level to PrivateIdentification.
            this.privateIdentification = new PrivateIdentification(creditorId);
        }
    }
    
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PrivateIdentification
    {
        @XmlElement(name="Othr")
        private GenericPersonIdentification other;
        
        
        public PrivateIdentification()
        {
        }
        
        
        public PrivateIdentification(String creditorId)
        {
            // Creates the Othr element carrying the identifier and the fixed scheme name.
            this.other = new GenericPersonIdentification(creditorId);
        }
    }
    
    
    // Generic person identification
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GenericPersonIdentification
    {
        @XmlElement(name="Id")
        private String id;
        
        /**
         * Final and created inline, so SchmeNm/Prtry SEPA is written even when the identifier is
         * null.
         */
        @XmlElement(name="SchmeNm")
        private final SchemeName schemeName = new SchemeName();
        
        
        public GenericPersonIdentification()
        {
        }
        
        
        public GenericPersonIdentification(String id)
        {
            this.id = id;
        }
    }
    

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SchemeName
    {
        /**
         * Fixed value written as SchmeNm/Prtry.
         */
        @XmlElement(name="Prtry")
        private final String proprietary = "SEPA";
        
        public SchemeName()
        {
        }
    }
    
    
    /**
     * Outside this class an Agent comes either from ofBicOrNotProvided or from the no-argument
     * constructor, since the wrapping constructor is private.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Agent
    {
        @XmlElement(name="FinInstnId")
        private FinancialInstitutionIdentification financialInstitutionIdentification;
        
       
        public Agent()
        {
            
        }
        
        
        private Agent(FinancialInstitutionIdentification financialInstitutionIdentification)
        {
            this.financialInstitutionIdentification = financialInstitutionIdentification;
        }
        
        
        // falls back to "NOTPROVIDED" when no BIC is given
        public static Agent ofBicOrNotProvided(String bic)
        {
        	// Null, empty and whitespace-only input are treated alike: "  " gives
        	// FinInstnId/Othr/Id NOTPROVIDED.
        	if (bic==null||bic.trim().isEmpty())
        	{
            return new Agent(FinancialInstitutionIdentification.notProvided());
        	}
        	else
        	{
        		// The BIC is trimmed before use, so " ABCDDEFF " is written as ABCDDEFF.
        		return new Agent(FinancialInstitutionIdentification.ofBic(bic.trim()));
        	}
        }
    }
    
    
    /**
     * Each factory sets exactly one of the two fields, so the output has either a BIC or an Othr
     * child, not both.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class FinancialInstitutionIdentification
    {

        @XmlElement(name="BIC")
        private String bic;
        
        
        @XmlElement(name="Othr")
        private GenericFinancialIdentification other;
        
              
        /**
         * Package-private; callers go through Agent.ofBicOrNotProvided, which has already trimmed
         * the value.
         */
        static FinancialInstitutionIdentification ofBic(String bic)
        {
        	FinancialInstitutionIdentification id = new FinancialInstitutionIdentification();
        	id.bic = bic;
        	return id;
        }
        
        
        static FinancialInstitutionIdentification notProvided()
        {
            FinancialInstitutionIdentification id = new FinancialInstitutionIdentification();
            // The fixed marker used when no BIC is available, written as Othr/Id.
            id.other = new GenericFinancialIdentification("NOTPROVIDED");
            return id;
        }
    }
    
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class GenericFinancialIdentification
    {
        /**
         * Identifier text inside the Othr element; set to NOTPROVIDED by the factory above.
         */
        @XmlElement(name="Id")
        private String id;
        
        
        public GenericFinancialIdentification()
        {
        }
        
        
        public GenericFinancialIdentification(String value)
        {
            this.id = value;
        }
    }
    
    
    /**
     * Serialises as Id/IBAN; the IBAN text is neither validated nor normalised here.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Account
    {
        @XmlElement(name="Id")
        private AccountIdentification identification;
        
        
        public Account()
        {
            
        }
        
        
        public Account(String iban)
        {
            this.identification = new AccountIdentification(iban);
        }
    }
    
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class AccountIdentification
    {
        @XmlElement(name="IBAN")
        private String iban;
        
        
        public AccountIdentification()
        {
            
        }
        
        
        public AccountIdentification(String iban)
        {
            this.iban = iban;
        }
    }
    

    
    //--------------------------------------------------------------------------
    // TRANSACTION  "Single direct debit transaction information"
    //--------------------------------------------------------------------------
    
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DirectDebitTransaction
    {
        /**
         * End-to-end reference for this transaction.
         */
        @XmlElement(name="PmtId")
        private PaymentIdentification paymentIdentification;

        
        /**
         * Amount and currency pair; InstructedAmount writes the currency as an attribute.
         */
        @XmlElement(name="InstdAmt")
        private InstructedAmount instructedAmount;

        
        /**
         * Carries the mandate reference and signature date.
         */
        @XmlElement(name="DrctDbtTx")
        private DirectDebitTransactionDetails directDebitTransactionDetails;
        
        
        /**
         * Reuses Agent, so a missing debtor BIC can be expressed as NOTPROVIDED.
         */
        @XmlElement(name="DbtrAgt")
        private Agent debtorAgent;

        
        /**
         * Debtor reuses Party, the same structure as creditor and initiating party.
         */
        @XmlElement(name="Dbtr")
        private Party debtor;
        
        
        @XmlElement(name="DbtrAcct")
        private Account debtorAccount;
        
        
        /**
         * Optional free-text remittance; null omits RmtInf.
         */
        @XmlElement(name="RmtInf")
        private RemittanceInformation remittanceInformation;

        
        public DirectDebitTransaction()
        {
            
        }
        
              
        /**
         * Stores every part unchanged; null arguments drop their elements from the transaction.
         */
        public DirectDebitTransaction(
                PaymentIdentification paymentIdentification,
                InstructedAmount instructedAmount,
                DirectDebitTransactionDetails directDebitTransactionDetails,
                Agent debtorAgent,
                Party debtor,
                Account debtorAccount,
                RemittanceInformation remittanceInformation)
        {
            this.paymentIdentification = paymentIdentification;
            this.instructedAmount =  instructedAmount;
            this.directDebitTransactionDetails =  directDebitTransactionDetails;
            this.debtorAgent = debtorAgent;
            this.debtor =  debtor;
            this.debtorAccount = debtorAccount;
            this.remittanceInformation =  remittanceInformation;
        }
    }
    
    
    
    
    /**
     * Wraps the EndToEndId string in its own PmtId element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class PaymentIdentification
    {
        // End to end identification
        @XmlElement(name="EndToEndId")
        private String endToEndIdentification;
        
        
        public PaymentIdentification()
        {
        }
        
        public PaymentIdentification(String endToEndIdentification)
        {
            this.endToEndIdentification = endToEndIdentification;
        }

    }
    
    
    // amount as element value, currency as Ccy attribute
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class InstructedAmount
    {
        /**
         * The amount becomes the element text: InstructedAmount("12.50", "EUR") writes InstdAmt
         * with Ccy="EUR" and content 12.50.
         */
        @XmlValue
        private String value;
        
        /**
         * Written as an attribute, not a child element; the package namespace setting qualifies
         * elements only.
         */
        @XmlAttribute(name="Ccy")
        private String currency;
        
        public InstructedAmount()
        {
            
        }
        
        
        /**
         * Both values are plain strings, so the caller formats the amount and currency code.
         */
        public InstructedAmount(String value, String currency)
        {
            this.value =  value;
            this.currency = currency;
        }
    }
    
    
    // DrctDbtTxInf.DrctDbtTx.MndtRltdInf.MndtId
    // DrctDbtTxInf.DrctDbtTx.MndtRltdInf.DtOfSgntr
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class DirectDebitTransactionDetails
    {
        /**
         * Single MndtRltdInf child holding mandate id and signature date.
         */
        @XmlElement(name="MndtRltdInf")
        private MandateRelatedInformation mandateRelatedInformation;
        
        public DirectDebitTransactionDetails()
        {
            
        }
        
        
        public DirectDebitTransactionDetails(MandateRelatedInformation mandateRelatedInformation)
        {
            this.mandateRelatedInformation = mandateRelatedInformation;
        }
    }
    
    

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MandateRelatedInformation
    {
        // unique mandate reference
        @XmlElement(name="MndtId")
        private String mandateIdentification;
        
        
        // date of signature of the mandate (no time)
        @XmlElement(name="DtOfSgntr")
        private String dateOfSignature;
        
        
        public MandateRelatedInformation()
        {
            
        }
        
        
        /**
         * Both values are written verbatim; the signature date is expected as a date-only string.
         */
        public MandateRelatedInformation(String mandateIdentification, String dateOfSignature)
        {
            this.mandateIdentification =   mandateIdentification;
            this.dateOfSignature =  dateOfSignature;
        }
    }
    
    
    
    /**
     * Holds one Ustrd text written verbatim.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RemittanceInformation
    {
        // Unstructured remittance information
        @XmlElement(name="Ustrd")
        private String unstructured;
        
        
        public RemittanceInformation()
        {
            
        }
        
        
        /**
         * A null argument leaves RmtInf present but with no Ustrd child.
         */
        public RemittanceInformation(String unstructured)
        {
            this.unstructured = unstructured;
        }
    }    
}
