/*
 * Carries the free-text remittance read from the information CSV column, limited to 140 characters
 * and marshalled as Ustrd.
 */
package com.brirelio.model;

import com.opencsv.bean.CsvBindByName;

import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The unstructured remittance information, written as {@code RmtInf/Ustrd}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RemittanceInformation {

    /**
     * No NotBlank here: a null value passes Size, so the remittance text is optional.
     */
    @CsvBindByName(column = "information")
    @XmlElement(name = "Ustrd")
    @Size(max = 140, message = "The remittance information must not exceed 140 characters")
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
