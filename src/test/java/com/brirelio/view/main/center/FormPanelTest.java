/*
 * Drives FormPanel on the Swing event thread against a fake generator that records each call as a
 * string and reports results back through the panel's GenerationView. The tests cover the refusal
 * with no input file, the output name for credit transfer and direct debit, the success and
 * failure status, and the automatic choice of a saved import mapping that fits the file header. A
 * system property points saved mappings at a temp file before the form is built, and it is cleared
 * after each test. Messages go to a list instead of dialogs.
 */
package com.brirelio.view.main.center;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.pro.mapping.MappingStore;
import com.brirelio.pro.mapping.PaymentKind;
import com.brirelio.pro.ui.MappedGenerationRunner;
import com.brirelio.view.GenerationView;
import com.brirelio.view.IGenerator;
import com.brirelio.view.main.AppStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormPanelTest {

    /**
     * Per-test directory for the CSV inputs and the mappings file.
     */
    @TempDir
    Path dir;

    private final FakeGenerator generator = new FakeGenerator();
    private final List<String> messages = new ArrayList<>();
    private FormPanel form;

    @AfterEach
    void clearMappingsFile() {
        System.clearProperty(MappingStore.OVERRIDE_PROPERTY);
    }

    private void createForm() throws Exception {
        System.setProperty(MappingStore.OVERRIDE_PROPERTY, dir.resolve("mappings.json").toString());
        form = onEdt(() -> new FormPanel(() -> generator, status -> { }));
        // Set after construction because the fake reports into the form, which did not exist when
        // the fake was made.
        generator.view = form;
        // Replaces the panel's message sink, so each message is kept as "title: message" and no
        // dialog opens.
        form.messages = (title, message, kind) -> messages.add(title + ": " + message);
    }

    @Test
    void generatesThroughTheGeneratorAndPresentsTheOutcome() throws Exception {
        createForm();
        // With no input file, generate only shows a message and never calls the generator.
        onEdt(() -> { form.generate(); return null; });
        assertEquals(List.of("Generate: Please select an input file first."), messages);
        assertNull(generator.call);

        File input = csv("in.csv", "name,IBAN,BIC,amount,end_to_end_id");
        onEdt(() -> { form.selectInputFile(input); return null; });
        String output = onEdt(form::getOutputFilePath);
        // The output goes into the input's folder, with a suffix for the credit transfer format.
        assertEquals(input.getParent(), new File(output).getParent());
        assertTrue(output.endsWith("_PAIN001.xml"));
        runAndWait(AppStatus.GENERATED);
        // A plain run passes today's date and the default format version.
        assertEquals("generate " + input + " " + output + " " + LocalDate.now() + " "
                + PainVersion.DEFAULT, generator.call);

        // A direct debit run the generator refuses: the form names the failure.
        generator.error = "Row 2: the IBAN is not valid";
        // Switching to direct debit recomputes the output name with the direct debit suffix.
        onEdt(() -> { form.directDebit.doClick(); return null; });
        String ddOutput = onEdt(form::getOutputFilePath);
        assertTrue(ddOutput.endsWith("_PAIN008.xml"));
        runAndWait(AppStatus.GENERATION_FAILED);
        // The run uses the CORE scheme and the default direct debit version.
        assertEquals("dd " + input + " " + ddOutput + " CORE " + DirectDebitVersion.DEFAULT, generator.call);
        assertTrue(messages.get(messages.size() - 1).startsWith("Generation failed: "));
    }

    @Test
    void picksTheOnlySavedMappingThatReadsTheFileAndRefusesOneThatCannot() throws Exception {
        // Maps each field to a source header. The insertion order matches the order in which the
        // missing headers appear in the final message.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("name", "Payee");
        columns.put("IBAN", "Account");
        columns.put("BIC", "Bank code");
        columns.put("amount", "Sum");
        columns.put("end_to_end_id", "Ref");
        System.setProperty(MappingStore.OVERRIDE_PROPERTY, dir.resolve("mappings.json").toString());
        // Saved before the form is created, so it exists when the form starts.
        ImportMapping saved = new MappingStore().save(
                ImportMapping.create("Bank export", PaymentKind.CREDIT_TRANSFER, columns));
        createForm();
        assertNull(onEdt(form::getSelectedMapping));

        File fits = csv("export.csv", "Payee,Account,Bank code,Sum,Ref");
        onEdt(() -> { form.selectInputFile(fits); return null; });
        // All five mapped headers are present, so the single saved mapping is picked.
        assertEquals(saved.getId(), onEdt(form::getSelectedMapping).getId());
        assertFalse(onEdt(form::isSelectedMappingIncompatible));
        runAndWait(AppStatus.GENERATED);
        assertTrue(generator.call.startsWith("mapped Bank export " + fits));

        // Reset, so the later null check shows that no generation ran.
        generator.call = null;
        // The header lacks three of the five mapped columns.
        File lacks = csv("short.csv", "Payee,Account");
        onEdt(() -> { form.selectInputFile(lacks); return null; });
        assertTrue(onEdt(form::isSelectedMappingIncompatible));
        assertFalse(FormPanel.validationReportReady(onEdt(form::hasInputFile), true));
        onEdt(() -> { form.generate(); return null; });
        assertNull(generator.call);
        assertTrue(messages.get(messages.size() - 1).contains("\"Bank code\", \"Sum\", \"Ref\""));
    }

    /**
     * Writes only a header line, which is all the fake generator reads.
     */
    private File csv(String name, String header) throws Exception {
        return Files.writeString(dir.resolve(name), header + "\n").toFile();
    }

    /**
     * generate returns before the run finishes. This polls the status on the event thread every 20
     * ms until it leaves GENERATING or 10 seconds pass, and an unfinished run fails the final
     * assertion.
     */
    private void runAndWait(AppStatus expected) throws Exception {
        onEdt(() -> { form.generate(); return null; });
        long end = System.currentTimeMillis() + 10_000;
        while (onEdt(form::status) == AppStatus.GENERATING && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(expected, onEdt(form::status));
    }

    /**
     * Runs the task on the event thread and waits for it. Any Exception, checked or not, is caught
     * there and rethrown on the calling thread, which must not be the event thread itself.
     */
    private static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Reports from its worker thread, as the real generator does. */
    private static final class FakeGenerator implements IGenerator, MappedGenerationRunner {
        /**
         * Volatile because the form may call the fake from a worker thread while the test thread
         * reads the fields.
         */
        volatile GenerationView view;
        volatile String call;
        volatile String error;

        @Override
        public void generate(String in, String out, LocalDate date, PainVersion version) {
            call = "generate " + in + " " + out + " " + date + " " + version;
            succeed(out);
        }

        @Override
        public void generateDirectDebit(String in, String out, LocalDate date, DirectDebitScheme scheme,
                                        DirectDebitVersion version) {
            call = "dd " + in + " " + out + " " + scheme + " " + version;
            // Always reports failure, with whatever error text the test last set.
            view.showErrorMessage(error);
        }

        @Override
        public List<String> readSourceHeaders(String in) throws Exception {
            // Splits the first line on plain commas, with no quote handling.
            return Arrays.asList(Files.readAllLines(Path.of(in)).get(0).split(","));
        }

        @Override
        public void generateWithMapping(String in, String out, LocalDate date, PainVersion version,
                                        ImportMapping mapping) {
            call = "mapped " + mapping.getName() + " " + in;
            succeed(out);
        }

        @Override
        public void generateDirectDebitWithMapping(String in, String out, LocalDate date,
                                                   DirectDebitScheme scheme, DirectDebitVersion version,
                                                   ImportMapping mapping) {
            call = "mapped dd " + mapping.getName() + " " + in;
        }

        private void succeed(String out) {
            // Sends one result row before the success message, in that order.
            view.showTableResult(List.of("1", "12.50", LocalDate.now().toString()));
            view.showSuccessMessage("XML generated", out);
        }
    }
}
