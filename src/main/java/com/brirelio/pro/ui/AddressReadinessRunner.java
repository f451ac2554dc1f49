package com.brirelio.pro.ui;

/**
 * The seam through which the GUI runs the address-readiness analysis on an already-chosen PAIN
 * XML file and receives back a structured {@link AddressReadinessOutcome}. It mirrors
 * {@link ExternalXmlValidationRunner} in shape: {@link AddressReadinessAction} calls this
 * interface only and summarizes the outcome itself (via {@link AddressReadinessSummary}).
 */
public interface AddressReadinessRunner {

    /**
     * Runs the address-readiness analysis on an already-chosen PAIN XML file.
     *
     * @param xmlPath    absolute path of the PAIN XML to analyze
     * @param reportPath absolute target for the HTML report
     * @return the structured outcome
     */
    AddressReadinessOutcome analyzeAddressReadiness(String xmlPath, String reportPath);
}
