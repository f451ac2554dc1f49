/*
 * Holds the beneficiary's name from the name column, which must not be blank and may have at most
 * 70 characters. It also holds a postal address that opencsv fills from the same row and that is
 * validated under the creditor label, but that JAXB leaves out.
 */
package com.brirelio.model;

import com.opencsv.bean.CsvBindByName;
import com.opencsv.bean.CsvRecurse;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The beneficiary of a credit transfer, written as {@code Cdtr/Nm}. The postal address is kept for
 * the .03 and .09 writers only: pain.001.001.02 does not carry it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Creditor {

    /**
     * A 71-character name fails Size, and an empty or whitespace-only name fails NotBlank.
     */
    @CsvBindByName(column = "name")
    @XmlElement(name = "Nm")
    @NotBlank(message = "The creditor's name is mandatory. Please provide the beneficiary's name in the name column")
    @Size(max = 70, message = "The creditor's name must not exceed 70 characters")
    private String name;

    /**
     * Checked field by field through Valid and as a whole by ValidPostalAddress with the label
     * creditor.
     */
    @CsvRecurse
    @Valid
    @ValidPostalAddress(label = "creditor")
    @XmlTransient
    private PostalAddress postalAddress;

    public Creditor() {
    }

    public Creditor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PostalAddress getPostalAddress() {
        return postalAddress;
    }

    public void setPostalAddress(PostalAddress postalAddress) {
        this.postalAddress = postalAddress;
    }
}
