/*
 * Holds a direct debit mandate as final fields set through a Builder whose setters only store
 * values. build() passes the builder to the private constructor, which copies each field by
 * reference. Dates and the frequency are strings kept as given, and amendment details live in a
 * separate MigrationMandateAmendment object.
 */
package com.brirelio.pro.migration.model;

/**
 * Direct debit mandate block.
 *
 * <p>The amendment details are held in a separate
 * {@link MigrationMandateAmendment} rather than inline.
 */
public final class MigrationMandate {

    private final String mandateId;
    private final String dateOfSignature;
    /**
     * Independent of the amendment field: an indicator of true with a null amendment, or an
     * amendment with the indicator false or null, can both be built, so readers must check both.
     */
    private final Boolean amendmentIndicator;
    /**
     * Even when present it may be empty, with every original-* value null; check isEmpty() before
     * treating it as real amendment data.
     */
    private final MigrationMandateAmendment amendment;
    private final String electronicSignature;
    /**
     * Both collection dates are unparsed strings, and nothing checks that the first date comes
     * before the final one.
     */
    private final String firstCollectionDate;
    private final String finalCollectionDate;
    private final String frequencyCode;

    private MigrationMandate(Builder b) {
        this.mandateId = b.mandateId;
        this.dateOfSignature = b.dateOfSignature;
        this.amendmentIndicator = b.amendmentIndicator;
        this.amendment = b.amendment;
        this.electronicSignature = b.electronicSignature;
        this.firstCollectionDate = b.firstCollectionDate;
        this.finalCollectionDate = b.finalCollectionDate;
        this.frequencyCode = b.frequencyCode;
    }

    public String getMandateId() { return mandateId; }
    public String getDateOfSignature() { return dateOfSignature; }
    public Boolean getAmendmentIndicator() { return amendmentIndicator; }
    public MigrationMandateAmendment getAmendment() { return amendment; }
    public String getElectronicSignature() { return electronicSignature; }
    public String getFirstCollectionDate() { return firstCollectionDate; }
    public String getFinalCollectionDate() { return finalCollectionDate; }
    public String getFrequencyCode() { return frequencyCode; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String mandateId;
        private String dateOfSignature;
        private Boolean amendmentIndicator;
        private MigrationMandateAmendment amendment;
        private String electronicSignature;
        private String firstCollectionDate;
        private String finalCollectionDate;
        private String frequencyCode;

        private Builder() {
        }

        public Builder mandateId(String value) { this.mandateId = value; return this; }
        public Builder dateOfSignature(String value) { this.dateOfSignature = value; return this; }
        public Builder amendmentIndicator(Boolean value) { this.amendmentIndicator = value; return this; }
        public Builder amendment(MigrationMandateAmendment value) { this.amendment = value; return this; }
        public Builder electronicSignature(String value) { this.electronicSignature = value; return this; }
        public Builder firstCollectionDate(String value) { this.firstCollectionDate = value; return this; }
        public Builder finalCollectionDate(String value) { this.finalCollectionDate = value; return this; }
        public Builder frequencyCode(String value) { this.frequencyCode = value; return this; }

        /**
         * No validation: a builder with nothing set yields a mandate whose getters all return
         * null.
         */
        public MigrationMandate build() {
            return new MigrationMandate(this);
        }
    }
}
