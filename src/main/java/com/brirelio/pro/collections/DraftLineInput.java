package com.brirelio.pro.collections;

import com.brirelio.model.dd.SequenceType;

/**
 * One line of a draft batch as collected from the UI. Amount and remittance
 * are kept as strings, exactly as entered.
 */
public final class DraftLineInput {

    /**
     * All fields are public and final, and every value is stored exactly as passed, with no
     * trimming or checking.
     */
    public final String mandateId;
    public final String amount;
    public final String remittance;
    public final SequenceType sequenceType;
    public final boolean sequenceToChoose;

    public DraftLineInput(String mandateId, String amount, String remittance,
            SequenceType sequenceType) {
        // A line built this way has its sequence type given, so sequenceToChoose is false even if
        // the type passed is null.
        this(mandateId, amount, remittance, sequenceType, false);
    }

    private DraftLineInput(String mandateId, String amount, String remittance,
            SequenceType sequenceType, boolean sequenceToChoose) {
        this.mandateId = mandateId;
        this.amount = amount;
        this.remittance = remittance;
        this.sequenceType = sequenceType;
        this.sequenceToChoose = sequenceToChoose;
    }

    /** Creates a line without a sequence type; the sequence type is still to be chosen. */
    public static DraftLineInput withSequenceToChoose(String mandateId, String amount,
            String remittance) {
        // The only way to set sequenceToChoose; the sequence type is then always null.
        return new DraftLineInput(mandateId, amount, remittance, null, true);
    }
}
