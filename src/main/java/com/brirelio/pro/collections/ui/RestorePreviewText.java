/*
 * Builds every text shown by the restore preview dialog from a VerifiedBackup and the
 * CurrentBusinessData on this computer. The methods are stateless string builders sharing only
 * constant texts and one date formatter, so they can be called in any order. Most wording depends
 * on which optional parts the backup includes: payments, company profiles, import mappings and
 * business settings. contents, replaced and unchanged read the same flags, so an area the backup
 * lacks is described either as staying unchanged or as left empty after the restore. Plural forms
 * come from count for regular nouns and plural for irregular ones.
 */
package com.brirelio.pro.collections.ui;

import com.brirelio.pro.collections.backup.CurrentBusinessData;
import com.brirelio.pro.collections.backup.VerifiedBackup;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class RestorePreviewText {

    /**
     * Chosen by replaceNotMerge when the backup includes Payments; the next constant is used
     * otherwise.
     */
    static final String REPLACE_NOT_MERGE =
            "Restoring replaces your Collections and Payments data, company profiles and saved import"
                    + " mappings, and the business settings it contains, with the content of this"
                    + " backup. Nothing is merged: data that exists only on this computer will no"
                    + " longer be used.";

    static final String REPLACE_NOT_MERGE_WITHOUT_PAYMENTS =
            "Restoring replaces your Collections data, company profiles and saved import mappings,"
                    + " and the business settings it contains, with the content of this backup."
                    + " Nothing is merged: data that exists only on this computer will no longer be"
                    + " used.";

    /** Shown in the review before any data is touched. */
    static final String BANK_WARNING =
            "This backup may be older than the last file you uploaded to your bank. Before"
                    + " generating or uploading collections, check with your bank which collections"
                    + " were already submitted, so that no customer is debited twice.";

    static final String RESTART =
            "SEPA Generator Pro closes after the restore. Start it again to use the restored data,"
                    + " then select your debtor and creditor profiles again before generating"
                    + " payment files.";

    /**
     * The English locale keeps month names independent of the system language. The pattern gives
     * the day without a leading zero, the full month name, a four-digit year and 24-hour time.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("d MMMM yyyy 'at' HH:mm", Locale.ENGLISH);

    private RestorePreviewText() {
    }

    static String created(VerifiedBackup backup, ZoneId zone) {
        Instant created = backup.getCreatedAt();
        // A backup without a creation instant is still described, as "Creation date unknown",
        // rather than failing.
        String text = created == null
                ? "Creation date unknown"
                : "Created " + WHEN.format(created.atZone(zone));
        // The version is appended only when it is non-null and non-empty; the closing period is
        // always added.
        if (backup.getApplicationVersion() != null && !backup.getApplicationVersion().isEmpty()) {
            text += " by SEPA Generator Pro " + backup.getApplicationVersion();
        }
        return text + ".";
    }

    static String replaceNotMerge(VerifiedBackup backup) {
        return backup.isPaymentsIncluded() ? REPLACE_NOT_MERGE : REPLACE_NOT_MERGE_WITHOUT_PAYMENTS;
    }

    static List<String> contents(VerifiedBackup backup) {
        List<String> lines = new ArrayList<String>();
        // count adds an "s" for every value except 1, giving for example "1 customer and 0
        // mandates".
        lines.add(count(backup.getCustomers(), "customer") + " and "
                + count(backup.getMandates(), "mandate"));
        lines.add(count(backup.getBatches(), "collection") + ", "
                + count(backup.getExports(), "export history record") + " and "
                + count(backup.getArchivedXmlFiles(), "archived XML file"));
        lines.add(backup.isPaymentsIncluded()
                ? "Payments: " + plural(backup.getBeneficiaries(), "beneficiary", "beneficiaries") + ", "
                + plural(backup.getPaymentBatches(), "payment batch", "payment batches") + ", "
                + count(backup.getPaymentExports(), "export history record") + " and "
                + count(backup.getPaymentArchivedXmlFiles(), "archived XML file")
                : "Payments: not included – your current Payments data stays unchanged");
        lines.add(backup.isProfilesIncluded()
                ? "Company profiles: " + count(backup.getCreditorProfiles(), "creditor profile")
                + " and " + count(backup.getDebtorProfiles(), "debtor profile")
                : "Company profiles: not included – no company profiles will remain after the restore");
        lines.add(backup.isMappingsIncluded()
                ? "Saved import mappings: " + backup.getMappings()
                : "Saved import mappings: not included – no saved mappings will remain after the restore");
        lines.add(backup.isBusinessConfigIncluded()
                ? "Business settings: " + sections(backup.getBusinessConfigSections())
                : "Business settings: not included – your current settings stay unchanged");
        return lines;
    }

    static List<String> replaced(CurrentBusinessData current, VerifiedBackup backup) {
        List<String> lines = new ArrayList<String>();
        // If the workspace cannot be read, a notice replaces the record counts, since those counts
        // would not be meaningful.
        lines.add(current.isWorkspaceUnreadable()
                ? "Collections workspace: present, but its records cannot be read"
                : "Collections workspace: " + count(current.getCustomers(), "customer")
                + ", " + count(current.getMandates(), "mandate")
                + ", " + count(current.getBatches(), "collection") + " and "
                + count(current.getExports(), "export history record"));
        // Current Payments data is listed as replaced only when the backup brings its own Payments
        // data; otherwise unchanged() lists it.
        if (backup.isPaymentsIncluded()) {
            lines.add(current.isPaymentsUnreadable()
                    ? "Payments workspace: present, but its records cannot be read"
                    : "Payments workspace: "
                    + plural(current.getBeneficiaries(), "beneficiary", "beneficiaries") + ", "
                    + plural(current.getPaymentBatches(), "payment batch", "payment batches")
                    + " and " + count(current.getPaymentExports(), "export history record"));
        }
        // Profiles and mappings are always listed because they are replaced even when the backup
        // does not contain them.
        lines.add("Company profiles: "
                + count(current.getCreditorProfiles(), "creditor profile") + " and "
                + count(current.getDebtorProfiles(), "debtor profile"));
        lines.add("Saved import mappings: " + current.getMappings());
        if (backup.isBusinessConfigIncluded()) {
            // Business settings appear only when the backup carries them, and an empty current
            // list reads "none set" rather than a blank.
            lines.add("Business settings: "
                    + (current.getBusinessConfigSections().isEmpty()
                    ? "none set"
                    : sections(current.getBusinessConfigSections())));
        }
        return lines;
    }

    static List<String> unchanged(VerifiedBackup backup) {
        List<String> lines = new ArrayList<String>();
        lines.add("Licence activation on this computer");
        lines.add("Automatic backup folder and recovery password settings");
        lines.add("Appearance, folders and other local preferences");
        // The conditions here mirror the "not included" branches of contents, so Payments and
        // business settings are reported as kept.
        if (!backup.isPaymentsIncluded()) {
            lines.add("Payments data and its archived XML files (not included in this backup)");
        }
        if (!backup.isBusinessConfigIncluded()) {
            lines.add("Business settings (not included in this backup)");
        }
        lines.add("Backup files in your backup folder, and XML files you saved elsewhere");
        return lines;
    }

    /**
     * Explains that current Payments data is kept and warns when its debtor profiles may not match
     * the restored ones. Null when the backup includes Payments.
     */
    static String paymentsNotice(VerifiedBackup backup, CurrentBusinessData current) {
        if (backup.isPaymentsIncluded()) {
            return null;
        }
        String text = "This backup does not include Payments data. Your current beneficiaries,"
                + " payment batches, Export History and their XML files stay exactly as they are,"
                + " while the Collections data and other contents of this backup are restored.";
        // Counts the debtor profiles used by current payment batches that will not exist after the
        // restore. All of them count when profiles are excluded; otherwise only ids absent from
        // the backup count. For example, used {A, B} with backup ids {A} gives missing = 1 and the
        // singular sentence.
        Set<String> used = current.getPaymentDebtorProfileIds();
        int missing = 0;
        for (String id : used) {
            if (!backup.isProfilesIncluded() || !backup.getDebtorProfileIds().contains(id)) {
                missing++;
            }
        }
        if (missing > 0) {
            text += " " + (missing == 1
                    ? "1 debtor profile used by your current payment batches is"
                    : missing + " debtor profiles used by your current payment batches are")
                    + " not in this backup. Those batches are kept and listed under “Deleted debtor"
                    + " profiles” in Payments; no other company is substituted. Check them before"
                    + " generating payment files.";
        } else if (!used.isEmpty()) {
            text += " The restored company profiles may differ from those used by your current"
                    + " payment batches. Check them before generating payment files.";
        }
        return text;
    }

    static String safety(CurrentBusinessData current) {
        // The protection problem is checked before hasData, so it decides the text even when no
        // data would otherwise be reported.
        if (current.getProtectionProblem() != null) {
            // No punctuation is added after the problem text before the following sentence.
            return "A verified safety copy of your current data cannot be made: "
                    + current.getProtectionProblem()
                    + " The current files are still kept unchanged in the “pre-restore” folder of the"
                    + " Collections workspace, but not as a backup that can be restored automatically.";
        }
        if (!current.hasData()) {
            return "There is no existing business data on this computer to replace.";
        }
        return "Before anything is replaced, an encrypted safety copy of your current data,"
                + " including its XML files, is written and verified in the “pre-restore” folder of"
                + " the Collections workspace. It uses the same recovery password as this backup.";
    }

    /**
     * Known section keys become readable names, and unknown keys pass through as they are, in
     * their original order. For example, ["initiatingParty", "other"] gives "initiating party,
     * other".
     */
    static String sections(List<String> sections) {
        List<String> names = new ArrayList<String>();
        for (String section : sections) {
            if ("debtor".equals(section)) {
                names.add("debtor");
            } else if ("initiatingParty".equals(section)) {
                names.add("initiating party");
            } else if ("directDebitCreditor".equals(section)) {
                names.add("Direct Debit creditor");
            } else {
                names.add(section);
            }
        }
        return String.join(", ", names);
    }

    static String count(int value, String noun) {
        // Handles regular plurals only. For example, (1, "mandate") gives "1 mandate" and (0,
        // "mandate") gives "0 mandates".
        return value + " " + noun + (value == 1 ? "" : "s");
    }

    static String plural(int value, String singular, String plural) {
        // For irregular nouns, (2, "payment batch", "payment batches") gives "2 payment batches".
        return value + " " + (value == 1 ? singular : plural);
    }
}
