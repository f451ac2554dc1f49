package com.brirelio.model;

import com.opencsv.bean.CsvBindByName;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * An amount in euros, written as {@code <InstdAmt Ccy="EUR">1250.50</InstdAmt>}. The value is kept
 * as text: a CSV amount such as "1250,5" must be brought to its canonical form before marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class InstructedAmount {

    @CsvBindByName(column = "amount")
    @XmlValue
    @NotBlank(message = "The transaction amount is mandatory. Please provide an amount in the amount column (e.g. 1250.50)")
    @ValidAmount
    private String instructedAmount;

    /** Only euros can be transferred in SEPA credit transfers. */
    @XmlAttribute(name = "Ccy")
    private String currency = "EUR";

    public InstructedAmount() {
    }

    public InstructedAmount(String instructedAmount) {
        this.instructedAmount = instructedAmount;
    }

    public String getInstructedAmount() {
        return instructedAmount;
    }

    public void setInstructedAmount(String instructedAmount) {
        this.instructedAmount = instructedAmount;
    }

    public String getCurrency() {
        return currency;
    }
}
