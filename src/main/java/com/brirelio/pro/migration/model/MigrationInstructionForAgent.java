package com.brirelio.pro.migration.model;

/**
 * Single instruction-for-agent entry: an instruction code and its free-text
 * instruction information.
 */
public final class MigrationInstructionForAgent {

    private final String code;
    private final String instructionInformation;

    /**
     * Either argument may be null; nothing is validated.
     */
    public MigrationInstructionForAgent(String code, String instructionInformation) {
        this.code = code;
        this.instructionInformation = instructionInformation;
    }

    public String getCode() { return code; }
    public String getInstructionInformation() { return instructionInformation; }
}
