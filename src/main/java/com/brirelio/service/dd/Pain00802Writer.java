/*
 * Converts the Document008 model field by field into the Document00802 model and hands it to
 * SepaXmlMarshaller for the given file. map walks the tree top-down: group header, then each
 * payment information in list order, then each of its transactions. Values are copied as already
 * formatted, with no reparsing or trimming. Only parts that are carried over survive: the
 * initiating party keeps just its generic "other" identification, and each transaction keeps just
 * unstructured remittance text.
 */
package com.brirelio.service.dd;

import com.brirelio.model.pain008.Document008;
import com.brirelio.model.pain00802.Document00802;
import com.brirelio.service.SepaXmlMarshaller;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the {@link Document008} model as a pain.008.001.02 document.
 */
public class Pain00802Writer implements DirectDebitWriter {

    @Override
    public void write(Document008 document, String outputFile) throws Exception {
        SepaXmlMarshaller.marshal(map(document), outputFile);
    }

    /**
     * Package-private and static, so code in this package can convert a document without writing a
     * file; the source is only read.
     */
    static Document00802 map(Document008 document) {
        Document008.CustomerDirectDebitInitiation source = document.getCustomerDirectDebitInitiation();
        List<Document00802.PaymentInformation> payments = new ArrayList<Document00802.PaymentInformation>();
        for (Document008.PaymentInformation paymentInformation : source.getPaymentInformation()) {
            payments.add(mapPaymentInformation(paymentInformation));
        }
        return new Document00802(new Document00802.CustomerDirectDebitInitiation(
                mapGroupHeader(source.getGroupHeader()), payments));
    }

    private static Document00802.GroupHeader mapGroupHeader(Document008.GroupHeader source) {
        return new Document00802.GroupHeader(
                source.getMessageIdentification(),
                source.getCreationDateTime(),
                source.getNumberOfTransactions(),
                source.getControlSum(),
                mapInitiatingParty(source.getInitiatingParty()));
    }

    /**
     * With no identification, or an identification without an "other" element, the party is built
     * from the name alone; otherwise id, scheme code, proprietary scheme and issuer are copied
     * over.
     */
    private static Document00802.Party mapInitiatingParty(Document008.Party source) {
        Document008.OrganisationPartyIdentification identification = source.getIdentification();
        Document008.GenericOrganisationIdentification other =
                identification == null ? null : identification.getOther();
        if (other == null) {
            return new Document00802.Party(source.getName());
        }
        return new Document00802.Party(source.getName(),
                Document00802.OrganisationPartyIdentification.of(other.getId(), other.getSchemeCode(),
                        other.getSchemeProprietary(), other.getIssuer()));
    }

    /**
     * Local instrument code and sequence type come straight from the source payment type; the
     * creditor agent is rebuilt from its BIC through ofBicOrNotProvided, the same way
     * createPaymentInformation built the source agent.
     */
    private static Document00802.PaymentInformation mapPaymentInformation(Document008.PaymentInformation source) {
        List<Document00802.DirectDebitTransaction> transactions = new ArrayList<Document00802.DirectDebitTransaction>();
        for (Document008.DirectDebitTransaction transaction : source.getDirectDebitTransactionInformation()) {
            transactions.add(mapTransaction(transaction));
        }
        Document008.PaymentTypeInformation paymentType = source.getPaymentTypeInformation();
        return new Document00802.PaymentInformation(
                source.getPaymentInformationIdentification(),
                new Document00802.PaymentTypeInformation(paymentType.getLocalInstrumentCode(), paymentType.getSequenceType()),
                source.getRequestedCollectionDate(),
                new Document00802.Party(source.getCreditor().getName()),
                new Document00802.Account(source.getCreditorAccount().getIban()),
                Document00802.Agent.ofBicOrNotProvided(source.getCreditorAgent().getBic()),
                new Document00802.CreditorSchemeIdentification(source.getCreditorSchemeIdentification().getCreditorId()),
                transactions);
    }

    /**
     * Remittance stays null unless the source has remittance information with non-null
     * unstructured text. Amount value and currency are copied as strings, so the two-decimal
     * formatting done in DirectDebitCsvToBeans is kept.
     */
    private static Document00802.DirectDebitTransaction mapTransaction(Document008.DirectDebitTransaction source) {
        Document008.MandateRelatedInformation mandate =
                source.getDirectDebitTransactionDetails().getMandateRelatedInformation();
        Document00802.RemittanceInformation remittance = null;
        if (source.getRemittanceInformation() != null && source.getRemittanceInformation().getUnstructured() != null) {
            remittance = new Document00802.RemittanceInformation(source.getRemittanceInformation().getUnstructured());
        }
        return new Document00802.DirectDebitTransaction(
                new Document00802.PaymentIdentification(source.getPaymentIdentification().getEndToEndIdentification()),
                new Document00802.InstructedAmount(source.getInstructedAmount().getValue(),
                        source.getInstructedAmount().getCurrency()),
                new Document00802.DirectDebitTransactionDetails(new Document00802.MandateRelatedInformation(
                        mandate.getMandateIdentification(), mandate.getDateOfSignature())),
                Document00802.Agent.ofBicOrNotProvided(source.getDebtorAgent().getBic()),
                new Document00802.Party(source.getDebtor().getName()),
                new Document00802.Account(source.getDebtorAccount().getIban()),
                remittance);
    }
}
