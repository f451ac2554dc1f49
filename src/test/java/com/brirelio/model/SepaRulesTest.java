/*
 * Checks SEPA field rules through Bean Validation. Single properties of
 * DirectDebitTransactionInformation are tested with validateValue, and whole Creditor and
 * CreditorInformations objects with validate. The static helpers SepaCharacterSet and
 * SepaFieldNormalizer are called directly. The messages helper turns violations into their text so
 * expected results can be compared as lists.
 */
package com.brirelio.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.model.dd.DirectDebitTransactionInformation;
import com.brirelio.service.dd.CreditorInformations;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.junit.jupiter.api.Test;

class SepaRulesTest {

    /**
     * An IBAN that passes both format and checksum, used as the creditor account.
     */
    private static final String IBAN = "FR7630006000011234567890189";

    /**
     * Built from the default validator factory found on the classpath.
     */
    private final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * validateValue checks one value against the constraints declared on a single property without
     * building an object, so each rule can be tried alone. Messages come in the set's iteration
     * order, so list comparisons are only used where zero or one message is expected.
     */
    private List<String> messages(String property, Object value) {
        List<String> messages = new ArrayList<>();
        for (ConstraintViolation<DirectDebitTransactionInformation> v
                : validator.validateValue(DirectDebitTransactionInformation.class, property, value)) {
            messages.add(v.getMessage());
        }
        return messages;
    }

    @Test
    void ibanIsCheckedForFormatAndChecksumAfterNormalising() {
        // Lower case and spaces pass because the value is normalised before the checks.
        assertEquals(List.of(), messages("debtorIban", "fr76 3000 6000 0112 3456 7890 189"));
        // Only the final check digit differs from the valid IBAN, so the format passes and the MOD
        // 97 check fails.
        assertEquals(List.of("IBAN checksum is invalid (MOD 97 failed)"), messages("debtorIban", "FR7630006000011234567890188"));
        // Too short for the format, so only the format message appears and no checksum message is
        // added.
        assertEquals(List.of("IBAN format is invalid (e.g. FR7630006000011234567890189)"), messages("debtorIban", "FR76 3000"));
        // Blank is only the @NotBlank violation, not a second format message.
        assertEquals(1, messages("debtorIban", " ").size());
    }

    @Test
    void bicMustHaveEightOrElevenCharactersWithAValidLocation() {
        // The BIC is normalised the same way, so padded lower case passes.
        assertEquals(List.of(), messages("debtorBic", " bnpafrpp "));
        assertEquals(List.of(), messages("debtorBic", "BNPAFRPPXXX"));
        // An empty or null BIC produces no violation on this property.
        assertEquals(List.of(), messages("debtorBic", ""));
        assertEquals(List.of(), messages("debtorBic", null));
        // A digit in the location part fails, and 10 characters is neither 8 nor 11. Each gives
        // one violation.
        assertEquals(1, messages("debtorBic", "BNPAFR1P").size());
        assertEquals(1, messages("debtorBic", "BNPAFRPPXX").size());
    }

    @Test
    void amountFollowsTheCanonicalAmountRule() {
        // A decimal comma is accepted as the separator.
        assertEquals(List.of(), messages("amount", "1250,50"));
        assertEquals(List.of("The amount must be greater than 0."), messages("amount", "0.00"));
        // Three decimals, one billion, and non-numeric text each give one violation.
        assertEquals(1, messages("amount", "12.345").size());
        assertEquals(1, messages("amount", "1000000000").size());
        assertEquals(1, messages("amount", "{x}").size());
    }

    @Test
    void anAddressNeedsATownAndATwoLetterCountryOnceAnyPartIsGiven() {
        Creditor creditor = new Creditor("Bob");
        // Blank and null parts count as no address, so no town or country is required.
        creditor.setPostalAddress(new PostalAddress("", " ", null, null, null));
        assertTrue(validator.validate(creditor).isEmpty());
        creditor.setPostalAddress(new PostalAddress(null, null, null, "Lyon", "fr"));
        assertTrue(validator.validate(creditor).isEmpty());

        creditor.setPostalAddress(new PostalAddress("1 rue de la Paix", null, null, null, "FR"));
        Set<ConstraintViolation<Creditor>> missingTown = validator.validate(creditor);
        // The violation is reported on postalAddress as a whole, not on the town or country.
        assertEquals("postalAddress", missingTown.iterator().next().getPropertyPath().toString());
        assertEquals("Town/City and country are required when a creditor address is provided",
                missingTown.iterator().next().getMessage());

        // A three-letter country gets the country-code message, while the two-letter lower-case fr
        // above passed.
        creditor.setPostalAddress(new PostalAddress(null, null, null, "Lyon", "FRA"));
        assertEquals("The creditor address country must be a 2-letter ISO code (e.g. FR, DE, NL)",
                validator.validate(creditor).iterator().next().getMessage());
        // The validator is called directly with a null context. A town without a country is
        // refused.
        assertFalse(new PostalAddressValidator().isValid(new PostalAddress(null, null, null, "Lyon", null), null));
    }

    @Test
    void eachInitiatingPartyIdentifierProblemIsOneViolationOfTheField() {
        CreditorInformations valid = CreditorInformations.of("ACME", IBAN, null, "FR72ZZZ123456",
                InitiatingPartyIdentifier.of("12345678901234", "SRET", null, null));
        assertTrue(validator.validate(valid).isEmpty());

        // This identifier gives exactly two violations, both reported on the
        // initiatingPartyIdentifier field.
        CreditorInformations invalid = CreditorInformations.of("ACME", IBAN, null, "FR72ZZZ123456",
                InitiatingPartyIdentifier.of("{123}", "SRET", "Own", null));
        Set<ConstraintViolation<CreditorInformations>> violations = validator.validate(invalid);
        assertEquals(2, violations.size());
        for (ConstraintViolation<CreditorInformations> violation : violations) {
            assertEquals("initiatingPartyIdentifier", violation.getPropertyPath().toString());
        }
    }

    @Test
    void characterSetChecksNameTheFirstOffendingCharacter() {
        // The identifier set accepts letters, digits, spaces and these punctuation marks.
        assertNull(SepaCharacterSet.firstUnsupportedIdentifierChar("INV-2024/01 (a)?:.,'+"));
        // Only the first unsupported character is returned: here the underscore, which comes
        // before the accented letter.
        assertEquals("_", SepaCharacterSet.firstUnsupportedIdentifierChar("INV_1é"));
        assertEquals("é", SepaCharacterSet.firstUnsupportedIdentifierChar("Café"));

        // The text set is wider than the identifier set, so accented Latin letters pass.
        assertNull(SepaCharacterSet.firstUnsupportedTextChar("Crème brûlée ÿ"));
        assertEquals("€", SepaCharacterSet.firstUnsupportedTextChar("10 € ✓"));
        // A character outside the basic plane comes back as its full surrogate pair, not half of
        // it.
        assertEquals("\uD83D\uDE00", SepaCharacterSet.firstUnsupportedTextChar("ok \uD83D\uDE00"));

        assertNull(SepaCharacterSet.firstProblematicControlChar("plain text"));
        // Only the first control character is reported, the tab before the newline, given as its
        // code point with a label.
        assertEquals("U+0009 (tab)", SepaCharacterSet.firstProblematicControlChar("a\tb\nc"));
        assertEquals("U+0085 (control character)", SepaCharacterSet.firstProblematicControlChar("a\u0085"));

        // Null input gives null from all three checks.
        assertNull(SepaCharacterSet.firstUnsupportedIdentifierChar(null));
        assertNull(SepaCharacterSet.firstUnsupportedTextChar(null));
        assertNull(SepaCharacterSet.firstProblematicControlChar(null));
    }

    @Test
    void normalizerStripsSpacesUpperCasesAndTurnsBlankIntoNull() {
        // Tabs are removed as well as spaces, and letters are upper-cased.
        assertEquals("FR7630006000", SepaFieldNormalizer.iban(" fr76 3000\t6000 "));
        assertEquals("BNPAFRPP", SepaFieldNormalizer.bic(" bnpafrpp "));
        assertNull(SepaFieldNormalizer.iban("  "));
        assertNull(SepaFieldNormalizer.bic(""));
        assertNull(SepaFieldNormalizer.iban(null));
        assertNull(SepaFieldNormalizer.bic(null));
    }
}
