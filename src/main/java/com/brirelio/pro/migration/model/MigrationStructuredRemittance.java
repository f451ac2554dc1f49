/*
 * Immutable structured remittance block: a creditor reference with its type given as code,
 * proprietary value and issuer, a list of additional remittance lines and a list of referred
 * documents. All values come through the constructor; the strings are kept as given, and both
 * lists are copied into read-only lists, with null treated as empty. Nothing here requires any
 * part to be present, so a block with every argument null is allowed.
 */
package com.brirelio.pro.migration.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One structured remittance block ({@code Strd}): a creditor reference block and / or
 * additional remittance lines and / or referred documents.
 */
public final class MigrationStructuredRemittance {

    /**
     * The reference string and its three type fields are independent; a type may be set without a
     * reference and the reverse.
     */
    private final String creditorReference;
    private final String creditorReferenceTypeCode;
    private final String creditorReferenceTypeProprietary;
    private final String creditorReferenceTypeIssuer;
    private final List<String> additionalRemittanceInformation;
    private final List<MigrationReferredDocument> referredDocuments;

    public MigrationStructuredRemittance(String creditorReference,
                                         String creditorReferenceTypeCode,
                                         String creditorReferenceTypeProprietary,
                                         String creditorReferenceTypeIssuer,
                                         List<String> additionalRemittanceInformation,
                                         List<MigrationReferredDocument> referredDocuments) {
        this.creditorReference = creditorReference;
        this.creditorReferenceTypeCode = creditorReferenceTypeCode;
        this.creditorReferenceTypeProprietary = creditorReferenceTypeProprietary;
        this.creditorReferenceTypeIssuer = creditorReferenceTypeIssuer;
        // Copy then wrap: later edits to the caller's list do not change this block, and the
        // getter's result cannot be modified.
        this.additionalRemittanceInformation = additionalRemittanceInformation == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(additionalRemittanceInformation));
        this.referredDocuments = referredDocuments == null
                ? Collections.<MigrationReferredDocument>emptyList()
                : Collections.unmodifiableList(new ArrayList<MigrationReferredDocument>(referredDocuments));
    }

    public String getCreditorReference() { return creditorReference; }
    public String getCreditorReferenceTypeCode() { return creditorReferenceTypeCode; }
    public String getCreditorReferenceTypeProprietary() { return creditorReferenceTypeProprietary; }
    public String getCreditorReferenceTypeIssuer() { return creditorReferenceTypeIssuer; }
    public List<String> getAdditionalRemittanceInformation() { return additionalRemittanceInformation; }
    public List<MigrationReferredDocument> getReferredDocuments() { return referredDocuments; }
}
