package com.brirelio.pro.ui;

/**
 * The seam through which the GUI validates an already-chosen PAIN XML file and receives back a
 * structured {@link ExternalXmlValidationOutcome}.
 */
public interface ExternalXmlValidationRunner {

    /**
     * Validates an already-chosen PAIN XML file.
     *
     * @param xmlPath    absolute path of the PAIN XML to validate
     * @param reportPath absolute target for the HTML report
     * @return the structured outcome
     */
    ExternalXmlValidationOutcome validateExternalXml(String xmlPath, String reportPath);
}
