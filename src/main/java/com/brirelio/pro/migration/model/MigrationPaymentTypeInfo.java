/*
 * Immutable set of optional payment type strings assembled through the nested Builder; build
 * copies whatever setters were called and leaves the rest null. No field is validated, and a code
 * and its proprietary counterpart may both be set, since nothing here makes them exclusive.
 * isEmpty lets a caller tell whether any value was supplied at all.
 */
package com.brirelio.pro.migration.model;

/**
 * Payment type information: priority, service level, clearing channel, local instrument
 * and category purpose. Service level, local instrument and category purpose each have an
 * ISO code and a proprietary value; {@code clearingChannel} is a code only.
 */
public final class MigrationPaymentTypeInfo {

    /**
     * Priority is held as free text; no allowed values are enforced here.
     */
    private final String instructionPriority;
    /**
     * Each code field sits next to a proprietary field for the same item; both, either or neither
     * may be set.
     */
    private final String serviceLevelCode;
    private final String serviceLevelProprietary;
    private final String clearingChannel;
    private final String localInstrumentCode;
    private final String localInstrumentProprietary;
    private final String categoryPurposeCode;
    private final String categoryPurposeProprietary;

    /**
     * Copies the builder's fields once, so a builder changed afterwards does not alter this
     * instance.
     */
    private MigrationPaymentTypeInfo(Builder b) {
        this.instructionPriority = b.instructionPriority;
        this.serviceLevelCode = b.serviceLevelCode;
        this.serviceLevelProprietary = b.serviceLevelProprietary;
        this.clearingChannel = b.clearingChannel;
        this.localInstrumentCode = b.localInstrumentCode;
        this.localInstrumentProprietary = b.localInstrumentProprietary;
        this.categoryPurposeCode = b.categoryPurposeCode;
        this.categoryPurposeProprietary = b.categoryPurposeProprietary;
    }

    public String getInstructionPriority() { return instructionPriority; }
    public String getServiceLevelCode() { return serviceLevelCode; }
    public String getServiceLevelProprietary() { return serviceLevelProprietary; }
    public String getClearingChannel() { return clearingChannel; }
    public String getLocalInstrumentCode() { return localInstrumentCode; }
    public String getLocalInstrumentProprietary() { return localInstrumentProprietary; }
    public String getCategoryPurposeCode() { return categoryPurposeCode; }
    public String getCategoryPurposeProprietary() { return categoryPurposeProprietary; }

    /**
     * True only when all eight fields are null; an empty string counts as present, so a builder
     * given "" for any single field yields an instance whose isEmpty is false.
     */
    public boolean isEmpty() {
        return instructionPriority == null && serviceLevelCode == null
                && serviceLevelProprietary == null && clearingChannel == null
                && localInstrumentCode == null && localInstrumentProprietary == null
                && categoryPurposeCode == null && categoryPurposeProprietary == null;
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Setters return the builder for chaining and accept null, which leaves the field absent, the
     * same as never calling the setter.
     */
    public static final class Builder {
        private String instructionPriority;
        private String serviceLevelCode;
        private String serviceLevelProprietary;
        private String clearingChannel;
        private String localInstrumentCode;
        private String localInstrumentProprietary;
        private String categoryPurposeCode;
        private String categoryPurposeProprietary;

        private Builder() { }

        public Builder instructionPriority(String v) { this.instructionPriority = v; return this; }
        public Builder serviceLevelCode(String v) { this.serviceLevelCode = v; return this; }
        public Builder serviceLevelProprietary(String v) { this.serviceLevelProprietary = v; return this; }
        public Builder clearingChannel(String v) { this.clearingChannel = v; return this; }
        public Builder localInstrumentCode(String v) { this.localInstrumentCode = v; return this; }
        public Builder localInstrumentProprietary(String v) { this.localInstrumentProprietary = v; return this; }
        public Builder categoryPurposeCode(String v) { this.categoryPurposeCode = v; return this; }
        public Builder categoryPurposeProprietary(String v) { this.categoryPurposeProprietary = v; return this; }

        /**
         * Build may be called repeatedly; each call yields a separate instance holding the
         * builder's current values.
         */
        public MigrationPaymentTypeInfo build() { return new MigrationPaymentTypeInfo(this); }
    }
}
