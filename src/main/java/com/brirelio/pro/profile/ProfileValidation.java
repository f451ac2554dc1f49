/*
 * Checks debtor and creditor profiles and returns readable problem messages, where an empty list
 * means the profile is valid. Each check adds to one shared list instead of stopping, so the
 * caller sees every problem at once. Only a null profile returns early, with a single message.
 */
package com.brirelio.pro.profile;

import com.brirelio.model.InitiatingPartyIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Validation of named debtor and creditor profile definitions, returning human-readable problems.
 */
public final class ProfileValidation {

    private ProfileValidation() {
    }

    /**
     * Debtor profiles also need a BIC and an initiating party name, which the creditor check does
     * not require.
     */
    public static List<String> debtorProblems(DebtorProfile profile) {
        List<String> problems = new ArrayList<>();
        if (profile == null) {
            problems.add("The debtor profile is missing.");
            return problems;
        }
        requireId(profile.getId(), problems);
        requireField(profile.getName(), "The profile needs a name.", problems);
        requireField(profile.getDebtorName(), "The debtor name is required.", problems);
        requireField(profile.getIban(), "The debtor IBAN is required.", problems);
        requireField(profile.getBic(), "The debtor BIC is required.", problems);
        requireField(profile.getInitiatingPartyName(),
                "The initiating party name is required.", problems);
        requireIdentifierValue(profile.getInitiatingPartyIdentifier(), problems);
        return problems;
    }

    /**
     * Creditor profiles need a creditor identifier in place of the debtor's BIC and initiating
     * party name.
     */
    public static List<String> creditorProblems(CreditorProfile profile) {
        List<String> problems = new ArrayList<>();
        if (profile == null) {
            problems.add("The creditor profile is missing.");
            return problems;
        }
        requireId(profile.getId(), problems);
        requireField(profile.getName(), "The profile needs a name.", problems);
        requireField(profile.getCreditorName(), "The creditor name is required.", problems);
        requireField(profile.getIban(), "The creditor IBAN is required.", problems);
        requireField(profile.getCreditorId(), "The creditor identifier (ICS) is required.", problems);
        requireIdentifierValue(profile.getInitiatingPartyIdentifier(), problems);
        return problems;
    }

    /**
     * Rejects an initiating party identifier that carries a scheme or issuer but no identifier value.
     */
    private static void requireIdentifierValue(InitiatingPartyIdentifier identifier, List<String> problems) {
        // A null identifier passes, while one built with, for example, only a scheme code and a
        // null id adds this message.
        if (identifier != null && identifier.getId() == null) {
            problems.add("The initiating party identifier is required when a scheme or issuer is provided.");
        }
    }

    private static void requireId(String id, List<String> problems) {
        if (isBlank(id)) {
            problems.add("The profile is missing its identifier.");
        }
    }

    private static void requireField(String value, String message, List<String> problems) {
        if (isBlank(value)) {
            problems.add(message);
        }
    }

    /**
     * Whitespace-only text such as "  " counts as blank, so a field of spaces is reported as
     * missing.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
