/*
 * Wraps the instructed amount so that opencsv fills it from the same row, validation descends into
 * it and JAXB writes it as InstdAmt.
 */
package com.brirelio.model;

import com.opencsv.bean.CsvRecurse;

import javax.validation.Valid;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The transaction amount, written as {@code Amt/InstdAmt}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Amount {

    /**
     * Valid makes Bean Validation check the nested amount's own constraints.
     */
    @CsvRecurse
    @Valid
    @XmlElement(name = "InstdAmt")
    private InstructedAmount instructedAmount;

    public Amount() {
    }

    public Amount(InstructedAmount instructedAmount) {
        this.instructedAmount = instructedAmount;
    }

    public InstructedAmount getInstructedAmount() {
        return instructedAmount;
    }
}
