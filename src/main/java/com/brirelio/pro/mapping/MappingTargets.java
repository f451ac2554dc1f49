package com.brirelio.pro.mapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The target fields of the SEPA generation model, per payment kind.
 *
 * <p>{@code requiredFor(kind)} is the set of fields a mapping must provide. Mandate
 * and sequence fields exist only for {@link PaymentKind#DIRECT_DEBIT}.
 */
public final class MappingTargets {

    /**
     * Order here is the order shown to the user; for credit transfers BIC is required, for direct
     * debits it is optional.
     */
    private static final List<TargetField> CREDIT_TRANSFER = Collections.unmodifiableList(Arrays.asList(
            new TargetField("name", "name", "Creditor name", true),
            new TargetField("IBAN", "IBAN", "Creditor IBAN", true),
            new TargetField("BIC", "BIC", "Creditor BIC", true),
            new TargetField("amount", "amount", "Amount", true),
            new TargetField("end_to_end_id", "end_to_end_id", "End-to-end reference", true),
            new TargetField("information", "information", "Remittance information", false),
            new TargetField("street", "street", "Creditor street", false),
            new TargetField("building_number", "building_number", "Creditor building number", false),
            new TargetField("postcode", "postcode", "Creditor postcode", false),
            new TargetField("town", "town", "Creditor town/city", false),
            new TargetField("country", "country", "Creditor country code", false)));

    private static final List<TargetField> DIRECT_DEBIT = Collections.unmodifiableList(Arrays.asList(
            new TargetField("name", "name", "Debtor name", true),
            new TargetField("IBAN", "IBAN", "Debtor IBAN", true),
            new TargetField("BIC", "BIC", "Debtor BIC", false),
            new TargetField("amount", "amount", "Amount", true),
            new TargetField("end_to_end_id", "end_to_end_id", "End-to-end reference", true),
            new TargetField("information", "information", "Remittance information", false),
            new TargetField("mandate_id", "mandate_id", "Mandate reference (RUM)", true),
            new TargetField("mandate_signature_date", "mandate_signature_date", "Mandate signature date", true),
            new TargetField("sequence_type", "sequence_type", "Sequence type", true)));

    private MappingTargets() {
        /* utility */
    }

    /**
     * The target fields available for the given payment kind.
     *
     * @throws IllegalArgumentException if {@code kind} is {@code null}.
     */
    public static List<TargetField> forKind(PaymentKind kind) {
        if (kind == null) {
            throw new IllegalArgumentException("The payment kind is mandatory");
        }
        // Any kind that is not CREDIT_TRANSFER gets the direct-debit fields, so adding a new enum
        // constant needs a branch here.
        return kind == PaymentKind.CREDIT_TRANSFER ? CREDIT_TRANSFER : DIRECT_DEBIT;
    }

    /** Returns the target field with the given identifier for the kind, or {@code null}. */
    public static TargetField byId(PaymentKind kind, String id) {
        for (TargetField field : forKind(kind)) {
            // Exact, case-sensitive match on the id; an unknown or null id returns null.
            if (field.getId().equals(id)) {
                return field;
            }
        }
        return null;
    }

    /** The mandatory target fields for the kind: a mapping must assign a column to each. */
    public static List<TargetField> requiredFor(PaymentKind kind) {
        List<TargetField> required = new ArrayList<>();
        for (TargetField field : forKind(kind)) {
            if (field.isRequired()) {
                required.add(field);
            }
        }
        return required;
    }
}
