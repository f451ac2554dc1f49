/*
 * Calls the two direct debit validators directly with a null context, then checks the constraints
 * on DirectDebitTransactionInformation properties through a default validator.
 */
package com.brirelio.model.dd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class DirectDebitRulesTest {

    @Test
    void creditorIdIsCheckedForFormatAndCheckDigitsIgnoringSpacesAndCase() {
        CreditorIdValidator validator = new CreditorIdValidator();
        // Spaces and case are ignored, so this is accepted like the upper-case creditor id used
        // elsewhere.
        assertTrue(validator.isValid("fr72 zzz 123456", null));
        assertTrue(validator.isValid(" ", null));
        assertTrue(validator.isValid(null, null));
        // The same id with the check digits changed by one fails.
        assertFalse(validator.isValid("FR73ZZZ123456", null));
        assertFalse(validator.isValid("FR72ZZZ", null));
        // Digits where the country letters belong fail.
        assertFalse(validator.isValid("7272ZZZ123456", null));
    }

    @Test
    void mandateSignatureDateIsAnIsoDateNotAfterToday() {
        MandateSignatureDateValidator validator = new MandateSignatureDateValidator();
        // Today is accepted. Tomorrow, checked below, is refused.
        assertTrue(validator.isValid(LocalDate.now().toString(), null));
        // 2024 is a leap year, so 29 February exists and surrounding spaces are ignored. 2023 has
        // no such day, so the later check fails.
        assertTrue(validator.isValid(" 2024-02-29 ", null));
        assertTrue(validator.isValid("", null));
        assertFalse(validator.isValid(LocalDate.now().plusDays(1).toString(), null));
        assertFalse(validator.isValid("2023-02-29", null));
        // Only the ISO yyyy-MM-dd form is accepted.
        assertFalse(validator.isValid("01/03/2024", null));
    }

    @Test
    void rowConstraintsReportFutureSignatureDatesAndUnknownSequenceTypes() {
        Validator validator = Validation.buildDefaultValidatorFactory().getValidator();
        assertEquals(1, validator.validateValue(DirectDebitTransactionInformation.class,
                "mandateSignatureDate", "2999-01-01").size());
        // The sequence type is trimmed and matched regardless of case.
        assertEquals(0, validator.validateValue(DirectDebitTransactionInformation.class,
                "sequenceType", " rcur ").size());
        assertEquals("Sequence type \"NEXT\" is not valid. Use FRST (first collection), RCUR (recurring), "
                + "OOFF (one-off) or FNAL (final collection)", validator.validateValue(
                        DirectDebitTransactionInformation.class, "sequenceType", "NEXT").iterator().next().getMessage());
    }
}
