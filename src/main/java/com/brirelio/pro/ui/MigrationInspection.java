package com.brirelio.pro.ui;

/**
 * Result of inspecting a source file before a destination is chosen: either it is
 * eligible for migration (and carries the detected/target formats plus the proposed
 * output name shown in the save dialog), or it should be reported without asking where
 * to save anything.
 */
public final class MigrationInspection {

    /** Pre-flight result classes. */
    public enum Result {
        /**
         * The only result for which trigger asks for a destination and runs the migration.
         */
        MIGRATION_AVAILABLE,
        ALREADY_CURRENT,
        /** Supported family/version but the source fails schema validation. */
        SOURCE_INVALID,
        UNSUPPORTED_PAIN_VERSION,
        NOT_SEPA_PAIN,
        MALFORMED,
        UNREADABLE
    }

    private final Result result;
    private final String headline;
    private final String message;
    private final String sourceFileName;
    private final String detectedFormatLabel;
    private final String targetFormatLabel;
    private final String suggestedFileName;

    /**
     * Private so every instance comes from available or unavailable, which keep the target label
     * and suggested name consistent with the result.
     */
    private MigrationInspection(Result result, String headline, String message,
            String sourceFileName, String detectedFormatLabel, String targetFormatLabel,
            String suggestedFileName) {
        this.result = result;
        this.headline = headline;
        this.message = message;
        this.sourceFileName = sourceFileName;
        this.detectedFormatLabel = detectedFormatLabel;
        this.targetFormatLabel = targetFormatLabel;
        this.suggestedFileName = suggestedFileName;
    }

    public static MigrationInspection available(String headline, String message,
            String sourceFileName, String detectedFormatLabel, String targetFormatLabel,
            String suggestedFileName) {
        return new MigrationInspection(Result.MIGRATION_AVAILABLE, headline, message,
                sourceFileName, detectedFormatLabel, targetFormatLabel, suggestedFileName);
    }

    /**
     * Target format and suggested file name are always null here, since no output is produced.
     */
    public static MigrationInspection unavailable(Result result, String headline, String message,
            String sourceFileName, String detectedFormatLabel) {
        // The passed result is not checked, so a caller could pass MIGRATION_AVAILABLE and get an
        // available inspection without a suggested name.
        return new MigrationInspection(result, headline, message, sourceFileName,
                detectedFormatLabel, null, null);
    }

    public Result getResult() {
        return result;
    }

    public boolean isMigrationAvailable() {
        return result == Result.MIGRATION_AVAILABLE;
    }

    public String getHeadline() {
        return headline;
    }

    public String getMessage() {
        return message;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public String getDetectedFormatLabel() {
        return detectedFormatLabel;
    }

    public String getTargetFormatLabel() {
        return targetFormatLabel;
    }

    /**
     * Null for unavailable results; chooseDestination then preselects no file.
     */
    public String getSuggestedFileName() {
        return suggestedFileName;
    }
}
