/*
 * Holds one IBAN that opencsv fills from the IBAN column, that Bean Validation checks with
 * NotBlank and ValidIban, and that JAXB writes as the IBAN element.
 */
package com.brirelio.model;

import com.opencsv.bean.CsvBindByName;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An account's IBAN, written as {@code Id/IBAN}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AccountIdentification {

    /**
     * Both constraints apply to the same value; a missing IBAN fails NotBlank with the message
     * naming the column.
     */
    @CsvBindByName(column = "IBAN")
    @XmlElement(name = "IBAN")
    @NotBlank(message = "The creditor IBAN is mandatory. Please provide the beneficiary's IBAN in the IBAN column")
    @ValidIban
    private String iban;

    public AccountIdentification() {
    }

    public AccountIdentification(String iban) {
        this.iban = iban;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }
}
