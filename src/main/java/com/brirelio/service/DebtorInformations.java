package com.brirelio.service;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PostalAddress;
import com.brirelio.model.SepaFieldNormalizer;
import com.brirelio.model.ValidBic;
import com.brirelio.model.ValidIban;
import com.brirelio.model.ValidInitiatingPartyIdentifier;
import com.brirelio.model.ValidPostalAddress;
import com.brirelio.view.config.ConfigStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Credit-transfer debtor data, built either from explicit values (a company profile) or from the
 * "debtor" and "initiatingParty" sections of the JSON configuration file.
 */
public class DebtorInformations {

    @NotBlank(message = "The debtor's name is mandatory")
    @Size(max = 70, message = "The debtor's name must be at most 70 characters")
    public String name;
    @NotBlank(message = "The debtor's IBAN is mandatory")
    @ValidIban
    public String iban;
    @NotBlank(message = "The debtor's BIC is mandatory")
    @ValidBic
    public String bic;
    @NotBlank(message = "The initiating party name is mandatory")
    @Size(max = 70, message = "The initiating party name must be at most 70 characters")
    public String initiatingPartyName;
    @ValidInitiatingPartyIdentifier
    public InitiatingPartyIdentifier initiatingPartyIdentifier;
    @NotNull(message = "The requested execution date is mandatory")
    public LocalDate requestedExecutionDate;
    @Valid
    @ValidPostalAddress(label = "debtor")
    public PostalAddress address;

    /**
     * IBAN and BIC are normalized here so both construction paths store the same form.
     */
    private DebtorInformations(String name, String iban, String bic, String initiatingPartyName,
                               InitiatingPartyIdentifier initiatingPartyIdentifier, PostalAddress address,
                               LocalDate requestedExecutionDate) {
        this.name = name;
        this.iban = SepaFieldNormalizer.iban(iban);
        this.bic = SepaFieldNormalizer.bic(bic);
        this.initiatingPartyName = initiatingPartyName;
        this.initiatingPartyIdentifier = initiatingPartyIdentifier;
        this.address = address;
        this.requestedExecutionDate = requestedExecutionDate;
    }

    public static DebtorInformations of(String name, String iban, String bic, String initiatingPartyName,
                                        InitiatingPartyIdentifier initiatingPartyIdentifier,
                                        PostalAddress address, LocalDate requestedExecutionDate) {
        return new DebtorInformations(name, iban, bic, initiatingPartyName, initiatingPartyIdentifier,
                address, requestedExecutionDate);
    }

    /**
     * Checks the date first, then reads the {@link ConfigStore#file() configuration file} as UTF-8;
     * throws IllegalStateException when the "debtor" section is absent. Missing keys, or a missing
     * "initiatingParty" section, leave fields null, which bean validation then reports.
     *
     * @throws IllegalArgumentException when the date is missing or in the past
     * @throws FileNotFoundException when the configuration file does not exist
     */
    public DebtorInformations(LocalDate requestedExecutionDate) throws IOException, ParseException {
        checkExecutionDate(requestedExecutionDate);
        JSONObject jsonObject;
        try (Reader reader = new InputStreamReader(new FileInputStream(new ConfigStore().file()),
                StandardCharsets.UTF_8)) {
            jsonObject = (JSONObject) new JSONParser().parse(reader);
        }
        JSONObject debtor = (JSONObject) jsonObject.get("debtor");
        if (debtor == null) {
            throw new IllegalStateException("The debtor information has not been configured yet."
                    + " Please add a \"debtor\" section (name, iban, bic) to the configuration file.");
        }
        this.name = (String) debtor.get("name");
        this.iban = SepaFieldNormalizer.iban((String) debtor.get("iban"));
        this.bic = SepaFieldNormalizer.bic((String) debtor.get("bic"));
        this.address = address((JSONObject) debtor.get("address"));
        JSONObject party = (JSONObject) jsonObject.get("initiatingParty");
        if (party != null) {
            this.initiatingPartyName = (String) party.get("name");
            this.initiatingPartyIdentifier = InitiatingPartyIdentifier.of(
                    (String) party.get("siret"),
                    (String) party.get("schemeCode"),
                    (String) party.get("schemeProprietary"),
                    (String) party.get("issuer"));
        }
        this.requestedExecutionDate = requestedExecutionDate;
    }

    /**
     * Compared with today's date, so an execution date of today is accepted.
     */
    static void checkExecutionDate(LocalDate requestedExecutionDate) {
        if (requestedExecutionDate == null) {
            throw new IllegalArgumentException("The requested execution date is mandatory");
        }
        if (requestedExecutionDate.isBefore(LocalDate.now())) {
            throw new IllegalArgumentException("The requested execution date \""
                    + requestedExecutionDate + "\" must not be in the past");
        }
    }

    /** An absent or empty address section gives null, so nothing is written for it. */
    private static PostalAddress address(JSONObject section) {
        if (section == null) {
            return null;
        }
        PostalAddress address = new PostalAddress((String) section.get("street"),
                (String) section.get("buildingNumber"), (String) section.get("postcode"),
                (String) section.get("town"), (String) section.get("country"));
        return address.isEmpty() ? null : address;
    }
}
