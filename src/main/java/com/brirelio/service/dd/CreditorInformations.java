/*
 * Holds the direct-debit creditor's name, IBAN, BIC, creditor identifier and optional initiating
 * party identifier, with bean-validation constraints that DirectDebitCsvToBeans checks before the
 * creditor is used. Instances come either from the of factories, for a creditor supplied by code,
 * or from the public no-argument constructor, which reads the "directDebitCreditor" object of a
 * JSON configuration file. Both paths normalize IBAN and BIC through SepaFieldNormalizer and store
 * the other values as given, so blank or missing values are left for validation to report.
 */
package com.brirelio.service.dd;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.model.ValidBic;
import com.brirelio.model.ValidIban;
import com.brirelio.model.ValidInitiatingPartyIdentifier;
import com.brirelio.model.dd.ValidCreditorId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CreditorInformations {

    @NotBlank(message = "The direct debit creditor's name is mandatory")
    @Size(max = 70, message = "The direct debit creditor's name must be at most 70 characters")
    public String name;
    @NotBlank(message = "The IBAN for the direct debit creditor is mandatory")
    @ValidIban
    public String iban;
    @ValidBic
    public String bic;
    @NotBlank(message = "The SEPA Creditor Identifier (ICS) is mandatory for direct debits")
    @ValidCreditorId
    public String creditorId;
    @ValidInitiatingPartyIdentifier
    public InitiatingPartyIdentifier initiatingPartyIdentifier;

    /**
     * Default location in the user's home directory, computed once when the class loads;
     * resolveConfigFile may replace it.
     */
    private static final File CONFIG_FILE = new File(System.getProperty("user.home"),
            ".sepa-generator-config.json");

    /**
     * The sepa.config.file system property, when set and non-empty, takes precedence over the
     * default; it is read on every call, so a change applies to the next load.
     */
    private static File resolveConfigFile() {
        String override = System.getProperty("sepa.config.file");
        if (override != null && !override.isEmpty()) {
            return new File(override);
        }
        return CONFIG_FILE;
    }

    private CreditorInformations(String name, String iban, String bic, String creditorId,
                                 InitiatingPartyIdentifier initiatingPartyIdentifier) {
        this.name = name;
        this.iban = SepaFieldNormalizer.iban(iban);
        this.bic = SepaFieldNormalizer.bic(bic);
        this.creditorId = creditorId;
        this.initiatingPartyIdentifier = initiatingPartyIdentifier;
    }

    /**
     * Same as the five-argument form, with a null initiating party identifier.
     */
    public static CreditorInformations of(String name, String iban, String bic, String creditorId) {
        return of(name, iban, bic, creditorId, null);
    }

    public static CreditorInformations of(String name, String iban, String bic, String creditorId,
                                          InitiatingPartyIdentifier initiatingPartyIdentifier) {
        return new CreditorInformations(name, iban, bic, creditorId, initiatingPartyIdentifier);
    }

    /**
     * Reads the whole file as UTF-8 with json-simple; a missing file surfaces as
     * FileNotFoundException. A top-level value or section that is not a JSON object, or a
     * non-string field, fails with ClassCastException, and a missing section throws
     * IllegalStateException, while missing keys just leave fields null for validation. The four
     * initiatingParty* keys go to InitiatingPartyIdentifier.of as found, null included.
     */
    public CreditorInformations() throws IOException, ParseException, FileNotFoundException {
        JSONParser parser = new JSONParser();
        JSONObject jsonObject;
        try (Reader reader = new InputStreamReader(new FileInputStream(resolveConfigFile()),
                StandardCharsets.UTF_8)) {
            jsonObject = (JSONObject) parser.parse(reader);
        }
        JSONObject creditor = (JSONObject) jsonObject.get("directDebitCreditor");
        if (creditor == null) {
            throw new IllegalStateException("The direct debit creditor information has not been configured yet."
                    + " Please add a \"directDebitCreditor\" section (name, iban, bic, creditorId) to the configuration file.");
        }
        this.name = (String) creditor.get("name");
        this.iban = SepaFieldNormalizer.iban((String) creditor.get("iban"));
        this.bic = SepaFieldNormalizer.bic((String) creditor.get("bic"));
        this.creditorId = (String) creditor.get("creditorId");
        this.initiatingPartyIdentifier = InitiatingPartyIdentifier.of(
                (String) creditor.get("initiatingPartyId"),
                (String) creditor.get("initiatingPartySchemeCode"),
                (String) creditor.get("initiatingPartySchemeProprietary"),
                (String) creditor.get("initiatingPartyIssuer"));
    }
}
