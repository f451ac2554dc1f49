/*
 * Drives the start-up license gate, the trial service and the command-line check against real
 * preference nodes and a temporary home directory, with a scripted UI answering each screen. Each
 * test gets a fresh preferences subtree, a store bound to it, and a service whose provider refuses
 * every activation and answers validations from a queue the test fills. The clock is the mutable
 * now field. The service reads it through a supplier, while each trial() call freezes it into a
 * new TrialService. Tests therefore advance now and then build a fresh trial() to see the later
 * instant.
 */
package com.brirelio.pro.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.pro.license.ui.LicenseGate;
import com.brirelio.pro.license.ui.LicenseGate.Choice;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start-up gate, the command-line check and the sealed records they read. */
class LicensingTest {

    /**
     * Holds the trial marker file that trial() points the trial store at.
     */
    @TempDir
    Path home;

    private Preferences root;
    /**
     * Test time in epoch milliseconds; the service's supplier reads it on every call, so adding to
     * it moves the service's clock at once.
     */
    private long now = Instant.parse("2025-03-01T09:00:00Z").toEpochMilli();
    private final LicenseCrypto crypto = new LicenseCrypto();
    /**
     * Each validate call pops the head of this queue, so a test must queue one outcome per
     * validation it expects; popping an empty deque throws and fails the test.
     */
    private final Deque<ProviderOutcome> validations = new ArrayDeque<>();
    private LicenseStore store;
    private LicenseService service;

    @BeforeEach
    void setUp() {
        root = Preferences.userRoot().node("licensing-test");
        // The activation() helper builds its binding from the same values ("TEST", 1, 2, 3), and
        // the test that expects ACTIVE after saving relies on that.
        store = new LicenseStore(root.node("license/test"), crypto, "TEST", 1, 2, new long[] {3});
        LicenseProvider provider = new LicenseProvider() {
            @Override
            public ProviderOutcome activate(String licenseKey, String instanceName) {
                // Every key is refused, so no path through enterKey can grant a license in these
                // tests.
                return ProviderOutcome.negative(ProviderOutcome.NegativeReason.INVALID_KEY,
                        "license_key not found.");
            }

            @Override
            public ProviderOutcome validate(String licenseKey, String instanceId) {
                return validations.pop();
            }

            @Override
            public ProviderOutcome deactivate(String licenseKey, String instanceId) {
                // Fails any test that reaches deactivation.
                throw new AssertionError("not called");
            }
        };
        service = new LicenseService(provider, store, () -> now);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Removes the whole subtree, including the trial and license nodes, so no record carries
        // over to the next test.
        root.removeNode();
    }

    /** A trial service on this test's nodes and marker, at the current test time. */
    private TrialService trial() {
        // The trial store is given the "license" node, the parent of the store's "license/test"
        // node, so the paid-history check can see a saved activation.
        TrialStore trialStore = new TrialStore(root.node("trial"), home.resolve(TrialStore.MARKER_FILE_NAME),
                root.node("license"), crypto);
        // The clock is fixed at construction, so after changing now a test must call trial()
        // again.
        return new TrialService(trialStore, Clock.fixed(Instant.ofEpochMilli(now), ZoneOffset.UTC),
                trialStore::hasPaidActivationHistory);
    }

    @Test
    void firstStartWelcomesAndOnlyTheTrialClickLetsIn() {
        ScriptedUi quit = new ScriptedUi(Choice.QUIT);
        assertFalse(LicenseGate.run(service, trial(), quit));
        assertEquals(List.of("WELCOME"), quit.log);
        // Quitting from the welcome screen leaves the trial unused.
        assertEquals(TrialStatus.State.AVAILABLE, trial().status().state());

        // Buying, the local data and a refused key each lead back to the screen, not into the program.
        ScriptedUi ui = new ScriptedUi(Choice.BUY, Choice.LOCAL_DATA, Choice.CONTACT_SUPPORT,
                Choice.ENTER_KEY, Choice.START_TRIAL);
        // The scripted choices run out exactly at START_TRIAL; any further screen would pop an
        // empty deque and throw.
        assertTrue(LicenseGate.run(service, trial(), ui));
        // The gate returns to WELCOME after every action, and the refused key produces no "error"
        // entry.
        assertEquals(List.of("WELCOME", "buy", "WELCOME", "localData", "WELCOME", "support",
                "WELCOME", "enterKey", "WELCOME"), ui.log);
        assertEquals(LicenseStatus.NOT_ACTIVATED, service.current().status());
        TrialStatus started = trial().status();
        assertTrue(started.isActive());
        // Started and read at the same instant, the trial reports its full 14 days.
        assertEquals(14, started.daysRemaining());
    }

    @Test
    void expiredTrialIsRefusedAndCannotBeRestarted() {
        assertTrue(trial().start().isActive());
        // Exactly 14 days later the trial already counts as expired.
        now += TimeUnit.DAYS.toMillis(14);
        ScriptedUi ui = new ScriptedUi(Choice.CHECK_AGAIN, Choice.START_TRIAL, Choice.QUIT);
        assertFalse(LicenseGate.run(service, trial(), ui));
        // Neither checking again nor starting a trial leaves the expired screen.
        assertEquals(List.of("TRIAL_EXPIRED", "TRIAL_EXPIRED", "TRIAL_EXPIRED"), ui.log);
        assertEquals(TrialStatus.State.EXPIRED, trial().status().state());
    }

    @Test
    void licenseInGraceExpiryComesBackOnlyThroughAPositiveCheck() {
        // Last validated 40 days ago, the record alone is not enough: the gate opens on
        // LICENSE_REQUIRED.
        assertTrue(store.save(activation(now - TimeUnit.DAYS.toMillis(40))));
        // Consumed in order: the gate's first check, then the first CHECK_AGAIN, both offline,
        // then the second CHECK_AGAIN succeeds and the gate lets the user in.
        validations.add(ProviderOutcome.indeterminate("offline"));
        validations.add(ProviderOutcome.indeterminate("offline"));
        validations.add(ProviderOutcome.positive("instance-1", null));
        ScriptedUi ui = new ScriptedUi(Choice.CHECK_AGAIN, Choice.CHECK_AGAIN);
        assertTrue(LicenseGate.run(service, trial(), ui));
        assertEquals(List.of("LICENSE_REQUIRED", "LICENSE_REQUIRED"), ui.log);
        assertNotNull(ui.lastMessage);
        // A positive check stamps lastValidatedAt with the current test time.
        assertEquals(now, store.load().lastValidatedAt);
        // With a license on record the trial is no longer available.
        assertEquals(TrialStatus.State.CONSUMED, trial().status().state());
    }

    @Test
    void sealedRecordsRejectTamperedForeignAndGarbledText() throws Exception {
        String json = "{\"kind\":\"trial\",\"note\":\"é\"}";
        // The sample includes a non-ASCII character to check the round trip keeps it.
        String sealed = crypto.seal(json);
        assertEquals(json, crypto.open(sealed));
        // A second crypto instance opens the text, so sealed text does not depend on the instance
        // that wrote it.
        assertEquals(json, new LicenseCrypto().open(sealed));
        // Sealed text contains only printable ASCII, with no spaces or control characters.
        assertTrue(sealed.matches("[\\x21-\\x7e]+"), sealed);
        // Sealing the same text twice gives different output.
        assertNotEquals(sealed, crypto.seal(json));
        // Each bad input, including the empty string and null, must throw
        // GeneralSecurityException; the assertion message names the input.
        for (String bad : Arrays.asList(tamper(sealed), json, sealed.substring(0, 10), "LR1:!!", "", null)) {
            assertThrows(GeneralSecurityException.class, () -> crypto.open(bad), String.valueOf(bad));
        }

        // A damaged trial copy is unreadable: the trial is void, not running.
        assertTrue(trial().start().isActive());
        Path marker = home.resolve(TrialStore.MARKER_FILE_NAME);
        // trim drops any trailing line break before one character is changed.
        Files.writeString(marker, tamper(Files.readString(marker).trim()));
        ScriptedUi ui = new ScriptedUi(Choice.QUIT);
        assertFalse(LicenseGate.run(service, trial(), ui));
        assertEquals(List.of("TRIAL_UNVERIFIED"), ui.log);

        // An edited or hand-written activation is no activation.
        assertTrue(store.save(activation(now)));
        assertEquals(LicenseStatus.ACTIVE, service.current().status());
        Preferences node = root.node("license/test");
        // Changes one character of the stored sealed activation.
        node.put("activation", tamper(node.get("activation", null)));
        assertEquals(LicenseStatus.NOT_ACTIVATED, service.current().status());
        // A plain, unsealed JSON record is also read as no activation.
        node.put("activation", new com.google.gson.Gson().toJson(activation(now)));
        assertEquals(LicenseStatus.NOT_ACTIVATED, service.current().status());
        ScriptedUi refused = new ScriptedUi(Choice.QUIT);
        assertFalse(LicenseGate.run(service, trial(), refused));
        assertEquals(List.of("LICENSE_REQUIRED"), refused.log);
    }

    @Test
    void commandLineIsRefusedWithoutLicenseOrRunningTrial() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        assertFalse(cli(err));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("start your 14-day free trial"));

        assertTrue(trial().start().isActive());
        err.reset();
        assertTrue(cli(err));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("free trial: 14 days left"));

        now += TimeUnit.DAYS.toMillis(15);
        err.reset();
        assertFalse(cli(err));
        assertTrue(err.toString(StandardCharsets.UTF_8).contains("free trial has ended"));
    }

    /**
     * Standard output is discarded; only the error stream is kept, with auto-flush on, for the
     * assertions.
     */
    private boolean cli(ByteArrayOutputStream err) {
        PrintStream errStream = new PrintStream(err, true, StandardCharsets.UTF_8);
        return CliLicenseCheck.check(service, trial(), new PrintStream(new ByteArrayOutputStream()), errStream);
    }

    private static ActivationRecord activation(long lastValidatedAt) {
        ActivationRecord record = new ActivationRecord();
        record.binding = new LicenseBinding("TEST", 1, 2, 3);
        record.licenseKey = "TEST-KEY-0001";
        record.instanceId = "instance-1";
        record.activatedAt = lastValidatedAt;
        record.lastValidatedAt = lastValidatedAt;
        return record;
    }

    private static String tamper(String sealed) {
        // Replaces the middle character with 'A', or with 'B' if it already was 'A', so the result
        // always differs from the input in exactly one place; for a 10-character string, index 5
        // changes.
        int at = sealed.length() / 2;
        return sealed.substring(0, at) + (sealed.charAt(at) == 'A' ? 'B' : 'A') + sealed.substring(at + 1);
    }

    /** Answers the gate's screens from a script and records what it was asked to do. */
    private static final class ScriptedUi implements LicenseGate.Ui {
        final Deque<Choice> choices;
        final List<String> log = new ArrayList<>();
        String lastMessage;

        ScriptedUi(Choice... choices) {
            this.choices = new ArrayDeque<>(Arrays.asList(choices));
        }

        @Override
        public <T> T busy(Supplier<T> task) {
            return task.get();
        }

        @Override
        public Choice choose(LicenseGate.Screen screen, String message) {
            log.add(screen.name());
            lastMessage = message;
            // Popping past the end of the script throws, so an unexpected extra screen fails the
            // test.
            return choices.pop();
        }

        @Override
        public void enterKey(LicenseService service, TrialService trial) {
            log.add("enterKey");
            // Tries a wrong key and asserts it is refused before the gate shows its next screen.
            assertFalse(service.activate("WRONG-KEY", "Test device").allowsUse());
        }

        @Override
        public void openCheckout() {
            log.add("buy");
        }

        @Override
        public void showLocalData() {
            log.add("localData");
        }

        @Override
        public void contactSupport() {
            log.add("support");
        }

        @Override
        public void showError(String title, String message) {
            log.add("error");
        }
    }
}
