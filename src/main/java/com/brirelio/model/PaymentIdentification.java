/*
 * Binds one CSV column to one XML element: the reference read from end_to_end_id must be non-blank
 * and at most 35 characters, then is marshalled unchanged as EndToEndId.
 */
package com.brirelio.model;

import com.opencsv.bean.CsvBindByName;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The payment's end-to-end reference, written as {@code PmtId/EndToEndId}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PaymentIdentification {

    /**
     * The value is stored untrimmed, so leading or trailing spaces count toward the 35-character
     * limit; a whitespace-only value fails NotBlank, not Size.
     */
    @CsvBindByName(column = "end_to_end_id")
    @XmlElement(name = "EndToEndId")
    @NotBlank(message = "The end-to-end identifier is mandatory. Please provide a reference in the end_to_end_id column")
    @Size(max = 35, message = "The end-to-end identifier must not exceed 35 characters")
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
