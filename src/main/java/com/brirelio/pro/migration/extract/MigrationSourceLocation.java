/*
 * Describes where a migration finding points in the source, as up to six anchors that may each be
 * null. Instances are made only through the nested Builder: its setters store a value and return
 * the same builder for chaining, and build snapshots the current values into an instance whose
 * fields are final. No value is checked, so nulls, negative numbers or blank strings are kept
 * exactly as given.
 */
package com.brirelio.pro.migration.extract;

/**
 * Optional source anchors for a finding. Each anchor is null when unknown.
 */
public final class MigrationSourceLocation {
    /**
     * Boxed Integer types let each numeric anchor be null when unknown, rather than needing a
     * sentinel such as zero.
     */
    private final Integer paymentGroupIndex;
    private final Integer transactionIndex;
    private final String endToEndId;
    private final String elementPath;
    private final Integer line;
    private final Integer column;

    /**
     * Copies the six values instead of keeping the builder, so changing or reusing a builder after
     * build leaves earlier instances unchanged.
     */
    private MigrationSourceLocation(Builder builder) {
        this.paymentGroupIndex = builder.paymentGroupIndex;
        this.transactionIndex = builder.transactionIndex;
        this.endToEndId = builder.endToEndId;
        this.elementPath = builder.elementPath;
        this.line = builder.line;
        this.column = builder.column;
    }

    public Integer getPaymentGroupIndex() {
        return paymentGroupIndex;
    }

    public Integer getTransactionIndex() {
        return transactionIndex;
    }

    public String getEndToEndId() {
        return endToEndId;
    }

    public String getElementPath() {
        return elementPath;
    }

    public Integer getLine() {
        return line;
    }

    public Integer getColumn() {
        return column;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A location with no anchors, referring to the document as a whole. */
    public static MigrationSourceLocation document() {
        // Builds from a fresh, empty builder, so all six getters return null; each call creates a
        // new instance.
        return builder().build();
    }

    public static final class Builder {
        private Integer paymentGroupIndex;
        private Integer transactionIndex;
        private String endToEndId;
        private String elementPath;
        private Integer line;
        private Integer column;

        private Builder() {
        }

        public Builder paymentGroupIndex(Integer value) {
            this.paymentGroupIndex = value;
            return this;
        }

        public Builder transactionIndex(Integer value) {
            this.transactionIndex = value;
            return this;
        }

        public Builder endToEndId(String value) {
            this.endToEndId = value;
            return this;
        }

        public Builder elementPath(String value) {
            this.elementPath = value;
            return this;
        }

        public Builder line(Integer value) {
            this.line = value;
            return this;
        }

        public Builder column(Integer value) {
            this.column = value;
            return this;
        }

        public MigrationSourceLocation build() {
            return new MigrationSourceLocation(this);
        }
    }
}
