/*
 * Checks ConfigStore, the JSON settings file found through the sepa.config.file property, both
 * through ProfileMaterializer, which writes it, and through DebtorInformations and
 * CreditorInformations, which read it for generation. Each test points the property at
 * sub/config.json in a fresh temporary directory and clears the property afterwards. The tests
 * cover unknown keys kept on write, IBAN, BIC and scheme code normalised on the way, a second
 * debtor profile replacing the first, and a damaged file that reads as non-null but is not
 * overwritten.
 */
package com.brirelio.view.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.model.InitiatingPartyIdentifier;
import com.brirelio.model.PostalAddress;
import com.brirelio.pro.profile.CreditorProfile;
import com.brirelio.pro.profile.DebtorProfile;
import com.brirelio.pro.profile.active.ProfileMaterializer;
import com.brirelio.service.DebtorInformations;
import com.brirelio.service.dd.CreditorInformations;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigStoreTest {

    @TempDir
    Path dir;
    private Path file;

    @BeforeEach
    void pointAtTempFile() {
        // The sub folder does not exist yet; the first test creates it before writing, while the
        // second reads with no file present.
        file = dir.resolve("sub").resolve("config.json");
        System.setProperty("sepa.config.file", file.toString());
    }

    @AfterEach
    void clearProperty() {
        System.clearProperty("sepa.config.file");
    }

    /** Activating profiles writes what generation reads, and leaves every other key alone. */
    @Test
    void activatedProfilesReachGenerationAndUnknownKeysSurvive() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"generator\":{\"lastOutputDir\":\"/out\"},"
                + "\"debtor\":{\"name\":\"Old\",\"note\":\"keep\"}}");
        ProfileMaterializer materializer = new ProfileMaterializer(new ConfigStore());

        // The debtor profile passes a spaced lower-case IBAN, a lower-case BIC and scheme code
        // sret; the reader later sees FR7630006000011234567890189, BNPAFRPP and SRET.
        assertTrue(materializer.materializeDebtor(DebtorProfile.create("Main", "ACME SARL",
                "fr76 3000 6000 0112 3456 7890 189", "bnpafrpp", "ACME Holding",
                InitiatingPartyIdentifier.of("12345678900011", "sret", null, null),
                new PostalAddress("Rue de la Paix", "12", "75002", "Paris", "FR"))));
        assertTrue(materializer.materializeCreditor(CreditorProfile.create("DD", "ACME Collect",
                "FR7630006000011234567890189", "BNPAFRPP", "FR12ZZZ123456",
                InitiatingPartyIdentifier.of("987654321", null, "CUST", "ACME"))));

        JsonObject raw = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        // generator.lastOutputDir and debtor.note belong to no profile, yet both are still in the
        // file after the two writes.
        assertEquals("/out", raw.getAsJsonObject("generator").get("lastOutputDir").getAsString());
        assertEquals("keep", raw.getAsJsonObject("debtor").get("note").getAsString());

        // The constructor reads the file named by the property; the date is one day ahead.
        DebtorInformations debtor = new DebtorInformations(LocalDate.now().plusDays(1));
        assertEquals("ACME SARL", debtor.name);
        assertEquals("FR7630006000011234567890189", debtor.iban);
        assertEquals("BNPAFRPP", debtor.bic);
        assertEquals("ACME Holding", debtor.initiatingPartyName);
        assertEquals("12345678900011", debtor.initiatingPartyIdentifier.getId());
        assertEquals("SRET", debtor.initiatingPartyIdentifier.getSchemeCode());
        assertEquals("Paris", debtor.address.getTown());

        CreditorInformations creditor = new CreditorInformations();
        assertEquals("ACME Collect", creditor.name);
        assertEquals("FR12ZZZ123456", creditor.creditorId);
        assertEquals("987654321", creditor.initiatingPartyIdentifier.getId());
        // The creditor identifier uses the proprietary scheme CUST with an issuer instead of a
        // scheme code.
        assertEquals("CUST", creditor.initiatingPartyIdentifier.getSchemeProprietary());
        assertEquals("ACME", creditor.initiatingPartyIdentifier.getIssuer());

        // A second profile without address or identifier leaves nothing of the first behind.
        assertTrue(materializer.materializeDebtor(DebtorProfile.create("Other", "Beta", "DE89370400440532013000",
                null, "Beta", (InitiatingPartyIdentifier) null, null)));
        AppConfig back = new ConfigStore().read();
        assertEquals("Beta", back.debtor.name);
        // Null address, BIC and siret show that the second debtor replaced the first one's fields
        // instead of being merged with them, while the direct-debit creditor section stays.
        assertNull(back.debtor.address);
        assertNull(back.debtor.bic);
        assertNull(back.initiatingParty.siret);
        assertEquals("ACME Collect", back.directDebitCreditor.name);
    }

    @Test
    void readIsNullOnlyForAMissingFileAndADamagedFileIsNotOverwritten() throws Exception {
        ConfigStore store = new ConfigStore();
        // No file exists at the path, so read returns null.
        assertNull(store.read());

        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"debtor\": broken");
        // A damaged file is not reported as missing: read still returns a config.
        assertNotNull(store.read());
        AppConfig config = new AppConfig();
        config.debtor = new AppConfig.Debtor();
        config.debtor.name = "New";
        // write refuses, returning false, and the damaged text is left byte for byte as it was.
        assertFalse(store.write(config));
        assertEquals("{\"debtor\": broken", Files.readString(file));

        System.clearProperty("sepa.config.file");
        // With the property cleared, the file falls back to .sepa-generator-config.json in the
        // user's home directory.
        assertEquals(new File(System.getProperty("user.home"), ".sepa-generator-config.json"), store.file());
    }
}
