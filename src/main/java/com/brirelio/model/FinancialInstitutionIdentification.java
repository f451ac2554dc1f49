package com.brirelio.model;

import com.opencsv.bean.CsvBindByName;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A bank's BIC, written as {@code FinInstnId/BIC}. The BIC is optional in .03 and .09; whether
 * it is required is decided by the creditor agent being present, not here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FinancialInstitutionIdentification {

    @CsvBindByName(column = "BIC")
    @XmlElement(name = "BIC")
    @ValidBic
    private String bic;

    public FinancialInstitutionIdentification() {
    }

    public FinancialInstitutionIdentification(String bic) {
        this.bic = bic;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }
}
