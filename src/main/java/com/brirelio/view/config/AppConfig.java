package com.brirelio.view.config;

/**
 * The business sections of the JSON settings file. Field names are the JSON keys (Gson default
 * naming), which {@code CreditorInformations} and {@code DebtorInformations} read back. A section or
 * field left null is absent from the file.
 */
public class AppConfig {

    public Debtor debtor;
    public InitiatingParty initiatingParty;
    public DirectDebitCreditor directDebitCreditor;

    /** Postal address of the debtor. */
    public static class Address {
        public String street;
        public String buildingNumber;
        public String postcode;
        public String town;
        public String country;
    }

    /** Account holder of credit transfers. */
    public static class Debtor {
        public String name;
        public String iban;
        public String bic;
        public Address address;
    }

    /** Party submitting credit transfer files; {@code siret} holds its identifier. */
    public static class InitiatingParty {
        public String name;
        public String siret;
        public String schemeCode;
        public String schemeProprietary;
        public String issuer;
    }

    /** Creditor of direct debits, with the identifier of the party submitting them. */
    public static class DirectDebitCreditor {
        public String name;
        public String iban;
        public String bic;
        public String creditorId;
        public String initiatingPartyId;
        public String initiatingPartySchemeCode;
        public String initiatingPartySchemeProprietary;
        public String initiatingPartyIssuer;
    }
}
