package com.brirelio.model;

import com.opencsv.bean.CsvRecurse;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An account identified by its IBAN ({@code CdtrAcct/Id/IBAN}); the debtor's account
 * ({@code DbtrAcct}) has the same shape and uses this class too.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CreditorAccount {

    @CsvRecurse
    @Valid
    @XmlElement(name = "Id")
    private AccountIdentification accountIdentification;

    public CreditorAccount() {
    }

    public CreditorAccount(AccountIdentification accountIdentification) {
        this.accountIdentification = accountIdentification;
    }

    public AccountIdentification getAccountIdentification() {
        return accountIdentification;
    }
}
