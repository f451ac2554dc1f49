/*
 * Generates SEPA XML for both the desktop window and the command line. Every credit-transfer or
 * direct-debit request goes through run, which gets CSV rows via onCsv (converting an Excel
 * workbook to a temporary CSV first) and builds a Written holding the read document and its
 * summary. run then writes the XML to a hidden part file, checks it against the bundled XSD and
 * only then moves it onto the output. Results and errors go to the GenerationView given at
 * construction: the window's own view, or a ConsoleView whose failed flag becomes the exit code.
 * validationReports is the state shared between generation runs and the report exports; the other
 * tool requests are forwarded unchanged to their controllers.
 */
package com.brirelio.generator;

import com.brirelio.model.Document;
import com.brirelio.model.PainVersion;
import com.brirelio.model.dd.DirectDebitScheme;
import com.brirelio.model.dd.DirectDebitVersion;
import com.brirelio.model.pain008.Document008;
import com.brirelio.pro.collections.backup.RestoreRecovery;
import com.brirelio.pro.collections.imports.CustomerImportTable;
import com.brirelio.pro.collections.store.CollectionsStore;
import com.brirelio.pro.collections.ui.CustomerImportFileReader;
import com.brirelio.pro.config.ProConfigBootstrap;
import com.brirelio.pro.license.CliLicenseCheck;
import com.brirelio.pro.license.ProLicensing;
import com.brirelio.pro.license.ui.LicenseGate;
import com.brirelio.pro.mapping.HeaderMappingReader;
import com.brirelio.pro.mapping.ImportMapping;
import com.brirelio.pro.mapping.PaymentTypeHeaderGuard;
import com.brirelio.pro.mapping.SourceHeaders;
import com.brirelio.pro.profile.active.ActiveProfileService;
import com.brirelio.pro.report.AddressReadinessController;
import com.brirelio.pro.report.ExternalXmlValidationController;
import com.brirelio.pro.report.MigrationController;
import com.brirelio.pro.report.ValidationReportController;
import com.brirelio.pro.schema.SchemaFinding;
import com.brirelio.pro.schema.SchemaValidationResult;
import com.brirelio.pro.schema.SepaSchema;
import com.brirelio.pro.schema.XsdValidator;
import com.brirelio.pro.ui.AddressReadinessOutcome;
import com.brirelio.pro.ui.AddressReadinessRunner;
import com.brirelio.pro.ui.ExternalXmlValidationOutcome;
import com.brirelio.pro.ui.ExternalXmlValidationRunner;
import com.brirelio.pro.ui.MappedGenerationRunner;
import com.brirelio.pro.ui.MigrationInspection;
import com.brirelio.pro.ui.MigrationOutcome;
import com.brirelio.pro.ui.MigrationRunner;
import com.brirelio.pro.ui.ValidationReportOutcome;
import com.brirelio.pro.ui.ValidationReportRunner;
import com.brirelio.service.CsvToBeans;
import com.brirelio.service.PainWriter;
import com.brirelio.service.dd.DirectDebitCsvToBeans;
import com.brirelio.service.dd.DirectDebitWriter;
import com.brirelio.view.AppTheme;
import com.brirelio.view.CriticalOperations;
import com.brirelio.view.GenerationView;
import com.brirelio.view.IGenerator;
import com.brirelio.view.main.MainFrame;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * The program's entry point and the generator every window action works through.
 *
 * <p>Without arguments {@link #main} starts the desktop application behind the licence gate; with
 * arguments it converts one CSV or Excel file into a SEPA XML file on the command line.
 *
 * <p>As the object {@link MainFrame#getGenerator()} returns, it generates pain.001 and pain.008
 * files (standard columns or a saved column mapping), checks each written file against its
 * bundled XSD and reports to its {@link GenerationView}; the validation report, the XML tools and
 * the customer imports are handed on to the {@code pro/report} controllers and the CSV readers.
 */
public class Generator implements IGenerator, MappedGenerationRunner, ValidationReportRunner,
        ExternalXmlValidationRunner, AddressReadinessRunner, MigrationRunner, CustomerImportFileReader {

    /**
     * Printed to the error stream whenever runCommandLine rejects its arguments, together with
     * exit code 2.
     */
    static final String USAGE = "Usage: java -jar app.jar [--type=ct|dd] [--date=YYYY-MM-DD]"
            + " [--version=02|03|09 (ct), 08|02 (dd)] [--scheme=CORE|B2B] <input.csv|.xls|.xlsx> <output.xml>";

    /**
     * Receives every table, success and error message of a run: the window's view comes through
     * MainFrame's factory, and the command line supplies a ConsoleView.
     */
    private final GenerationView view;
    /** The wording used when a direct-debit file is given to a credit-transfer run. */
    private final String directDebitInputMessage;
    /**
     * Shared between run, which clears and records a schema result on each generation, and the
     * report exports, which therefore see what the latest run on this generator recorded.
     */
    private final ValidationReportController validationReports = new ValidationReportController();
    /**
     * This and the next two controllers are only forwarded to; each generator holds its own
     * instances.
     */
    private final ExternalXmlValidationController externalXml = new ExternalXmlValidationController();
    private final AddressReadinessController addressReadiness = new AddressReadinessController();
    private final MigrationController migration = new MigrationController();

    /** A generator for the window, whose results go to {@code view}. */
    public Generator(GenerationView view) {
        // Uses the window wording of the direct-debit refusal; runCommandLine calls the private
        // constructor with the command-line wording instead.
        this(view, PaymentTypeHeaderGuard.CREDIT_TRANSFER_MODE_MESSAGE);
    }

    private Generator(GenerationView view, String directDebitInputMessage) {
        this.view = view;
        this.directDebitInputMessage = directDebitInputMessage;
    }

    public static void main(String[] args) throws Exception {
        // Runs before the branch, so both the command line and the window start with the
        // configuration initialised.
        ProConfigBootstrap.initialise();
        if (args.length > 0) {
            // System.exit does not return, so a command-line run never reaches the desktop
            // start-up below.
            System.exit(runCommandLine(args, System.out, System.err));
        }
        RestoreRecovery.recoverAtStartup(CollectionsStore.defaultDirectory());
        AppTheme.install();
        // The one-element array carries the gate's answer out of the lambda, which cannot assign a
        // local variable; invokeAndWait blocks until the gate has answered on the Swing thread.
        boolean[] allowed = new boolean[1];
        SwingUtilities.invokeAndWait(() -> allowed[0] = LicenseGate.run(ProLicensing.service(),
                ProLicensing.trial(), new LicenseGate.SwingUi(null)));
        if (!allowed[0]) {
            // A refused licence ends the process with code 0, before any profile bootstrap or
            // window.
            System.exit(0);
        }
        new ActiveProfileService().bootstrapIfFirstRun();
        SwingUtilities.invokeLater(() -> {
            // Generator::new is the view-taking constructor, so the frame builds its generator
            // around its own view.
            MainFrame frame = new MainFrame(Generator::new);
            frame.showWindow();
        });
    }

    /**
     * The command line: the licence check, then one file converted with the active settings.
     *
     * @return the process exit code: 0 on success, 1 when refused or failed, 2 for wrong arguments
     */
    static int runCommandLine(String[] args, PrintStream out, PrintStream err) {
        // The licence is checked before the arguments are parsed, so an unlicensed run returns 1
        // even with a malformed command line.
        if (!CliLicenseCheck.check(ProLicensing.service(), ProLicensing.trial())) {
            return 1;
        }
        boolean directDebit = false;
        LocalDate date = LocalDate.now();
        String version = null;
        DirectDebitScheme scheme = DirectDebitScheme.CORE;
        List<String> files = new ArrayList<>();
        try {
            for (String arg : args) {
                // Later options override earlier ones: --type=dd --type=ct gives a credit
                // transfer.
                if (arg.equals("--type=dd") || arg.equals("--type=ct")) {
                    directDebit = arg.equals("--type=dd");
                } else if (arg.startsWith("--date=")) {
                    // An unparsable date throws DateTimeParseException, which ends the loop; the
                    // catch below empties the file list, so the run stops with the usage text.
                    date = LocalDate.parse(arg.substring("--date=".length()));
                } else if (arg.startsWith("--version=")) {
                    version = arg.substring("--version=".length());
                } else if (arg.startsWith("--scheme=")) {
                    scheme = DirectDebitScheme.fromCode(arg.substring("--scheme=".length()));
                } else if (arg.startsWith("--")) {
                    // Any other option empties the file list and stops parsing, so the size check
                    // below turns it into exit code 2 and later arguments are never looked at.
                    files.clear();
                    break;
                } else {
                    // Everything without a leading -- counts as a file; exactly two, input then
                    // output, are accepted.
                    files.add(arg);
                }
            }
        } catch (DateTimeParseException e) {
            files.clear();
        }
        // The single --version value is read both as a pain.001 and as a direct-debit code; only
        // the one matching --type is checked for null below.
        PainVersion painVersion = version == null ? PainVersion.DEFAULT : PainVersion.fromCode(version);
        DirectDebitVersion ddVersion = version == null ? DirectDebitVersion.DEFAULT : DirectDebitVersion.fromCode(version);
        // Example: --type=dd a.csv out.xml without --version uses DirectDebitVersion.DEFAULT and
        // the CORE scheme and passes this check.
        if (files.size() != 2 || scheme == null || (directDebit ? ddVersion == null : painVersion == null)) {
            err.println(USAGE);
            return 2;
        }
        ConsoleView console = new ConsoleView(out, err);
        // The command-line wording of the direct-debit refusal replaces the window's.
        Generator generator = new Generator(console, PaymentTypeHeaderGuard.CREDIT_TRANSFER_MODE_MESSAGE_CLI);
        if (directDebit) {
            generator.generateDirectDebit(files.get(0), files.get(1), date, scheme, ddVersion);
        } else {
            generator.generate(files.get(0), files.get(1), date, painVersion);
        }
        // The generate methods report through the view rather than throwing, so the exit code
        // comes from whether ConsoleView saw an error.
        return console.failed ? 1 : 0;
    }

    // --- generation ---

    @Override
    public void generate(String inputFile, String outputFile, LocalDate executionDate, PainVersion version) {
        // A null mapping means the input must already use the standard column names.
        generateCreditTransfer(inputFile, outputFile, executionDate, version, null);
    }

    @Override
    public void generateWithMapping(String inputFile, String outputFile, LocalDate date, PainVersion version,
                                    ImportMapping mapping) {
        generateCreditTransfer(inputFile, outputFile, date, version, mapping);
    }

    @Override
    public void generateDirectDebit(String inputFile, String outputFile, LocalDate collectionDate,
                                    DirectDebitScheme scheme, DirectDebitVersion version) {
        // Direct debits never pass through the payment-type guard, whether or not they are mapped.
        generateDirectDebitFile(inputFile, outputFile, collectionDate, scheme, version, null);
    }

    @Override
    public void generateDirectDebitWithMapping(String inputFile, String outputFile, LocalDate collectionDate,
                                               DirectDebitScheme scheme, DirectDebitVersion version,
                                               ImportMapping mapping) {
        generateDirectDebitFile(inputFile, outputFile, collectionDate, scheme, version, mapping);
    }

    private void generateCreditTransfer(String inputFile, String outputFile, LocalDate date, PainVersion version,
                                        ImportMapping mapping) {
        // The schema for the chosen pain.001 version is fixed before reading, so run can validate
        // the written file against it.
        run(inputFile, outputFile, SepaSchema.forPainVersion(version), csv -> {
            // Only unmapped input is guarded: a direct-debit file given to a credit-transfer run
            // is refused with directDebitInputMessage, and run shows it as an error.
            if (mapping == null && PaymentTypeHeaderGuard.looksLikeDirectDebit(csv)) {
                throw new IllegalArgumentException(directDebitInputMessage);
            }
            CsvToBeans csvToBeans = new CsvToBeans(date);
            // Only pain.001.001.02 requires the creditor's BIC.
            if (version == PainVersion.PAIN_001_001_03 || version == PainVersion.PAIN_001_001_09) {
                csvToBeans.allowMissingCreditorAgent();
            }
            Document document;
            if (mapping == null) {
                document = csvToBeans.read(csv.toString());
            } else {
                // The mapping reader presents the source columns under the standard names;
                // try-with-resources closes it once the rows are read, before any XML is written.
                try (Reader reader = HeaderMappingReader.open(csv, mapping)) {
                    document = csvToBeans.read(reader);
                }
            }
            // The document is fully read at this point, so the writer lambda can run after onCsv
            // has deleted a temporary Excel CSV; the table summary is taken from this same read.
            return new Written(xml -> PainWriter.forVersion(version).write(document, xml),
                    csvToBeans.getTableResult());
        });
    }

    private void generateDirectDebitFile(String inputFile, String outputFile, LocalDate date,
                                         DirectDebitScheme scheme, DirectDebitVersion version,
                                         ImportMapping mapping) {
        // Unlike the credit-transfer path, neither the payment-type guard nor the creditor-agent
        // relaxation applies; the reader gets the collection date and the scheme.
        run(inputFile, outputFile, SepaSchema.forDirectDebitVersion(version), csv -> {
            DirectDebitCsvToBeans csvToBeans = new DirectDebitCsvToBeans(date, scheme);
            Document008 document;
            if (mapping == null) {
                document = csvToBeans.read(csv.toString());
            } else {
                try (Reader reader = HeaderMappingReader.open(csv, mapping)) {
                    document = csvToBeans.read(reader);
                }
            }
            return new Written(xml -> DirectDebitWriter.forVersion(version).write(document, xml),
                    csvToBeans.getTableResult());
        });
    }

    /**
     * One generation run: the rows are read and checked, the XML is written to a temporary file
     * beside the output, checked against the bundled schema and only then moved to the output.
     * The schema result is recorded for the input path as the caller gave it, so the validation
     * report of that input carries it; a run that writes no XML forgets any earlier result.
     */
    private void run(String inputFile, String outputFile, SepaSchema schema, CsvTask<Written> build) {
        // Paired with finished() in the finally block, so it is balanced on every exit, including
        // the early return after a schema failure.
        CriticalOperations.started();
        Path temp = null;
        try {
            validationReports.clearSchemaFailure();
            Written written = onCsv(inputFile, build);
            // Example: out/pay.xml with working directory /w gives the part file
            // /w/out/.pay.xml.part, a hidden file in the output's own directory.
            Path output = Paths.get(outputFile).toAbsolutePath();
            // Written by the writer itself, so the file gets the same permissions as any other it writes.
            temp = output.resolveSibling("." + output.getFileName() + ".part");
            // Writing into the part file leaves an existing output untouched unless the new file
            // passes validation.
            written.writer.write(temp.toString());
            SchemaValidationResult result = new XsdValidator().validate(temp, schema);
            // Recorded whether the result is valid or not, keyed by the input path exactly as
            // given rather than by an absolute form.
            validationReports.recordSchemaFailure(inputFile, outputFile, result);
            if (!result.isValid()) {
                view.showErrorMessage(schemaFailureMessage(result));
                // Returning leaves temp set, so the finally block deletes the rejected XML; no
                // table result or success message is shown.
                return;
            }
            // REPLACE_EXISTING lets a regenerated file overwrite the previous output.
            Files.move(temp, output, StandardCopyOption.REPLACE_EXISTING);
            // Cleared so the finally block does not delete the file just moved into place.
            temp = null;
            // The summary is shown before the success message.
            view.showTableResult(written.tableResult);
            view.showSuccessMessage("XML file generated", output.toString());
        } catch (FileNotFoundException e) {
            // The rows are read before the settings file, so with the input there the missing
            // file is the settings file: no company profile has been made yet.
            view.showErrorMessage(!Files.isRegularFile(Paths.get(inputFile)) ? e.getMessage()
                    : schema.getLabel().startsWith("pain.008")
                    ? "The direct debit creditor information has not been configured yet."
                            + " Create a creditor profile in Settings > Company profiles."
                    : "The debtor information has not been configured yet."
                            + " Create a debtor profile in Settings > Company profiles.");
        } catch (Exception e) {
            // Every other failure, including the payment-type refusal and reader or writer errors,
            // is shown as text; an exception without a message falls back to its toString, which
            // then gives at least its class name.
            view.showErrorMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            // deleteQuietly ignores a null temp, which is the case after a successful move or when
            // the failure came before writing.
            deleteQuietly(temp);
            CriticalOperations.finished();
        }
    }

    private static String schemaFailureMessage(SchemaValidationResult result) {
        StringBuilder message = new StringBuilder("The generated XML file failed the official "
                + result.getSchema().getLabel() + " (XSD) schema validation and was not saved.");
        for (SchemaFinding finding : result.getFindings()) {
            message.append('\n');
            if (finding.getLine() != null) {
                message.append("Line ").append(finding.getLine()).append(": ");
            }
            message.append(finding.getMessage());
        }
        return message.toString();
    }

    @Override
    public List<String> readSourceHeaders(String inputFile) throws Exception {
        // Goes through onCsv, so an Excel workbook's headers come from the first row of its
        // converted first sheet.
        return onCsv(inputFile, SourceHeaders::read);
    }

    @Override
    public CustomerImportTable readCustomerImportTable(String filePath) throws Exception {
        // Takes the same route as the headers: an Excel file is converted to a temporary CSV
        // first.
        return onCsv(filePath, CustomerImportTable::read);
    }

    /** Runs {@code task} on the CSV itself, or on a temporary CSV of an Excel file, deleted afterwards. */
    private static <T> T onCsv(String inputFile, CsvTask<T> task) throws Exception {
        // The extension is whatever follows the last dot, lower-cased: Book.XLSX gives xlsx, while
        // a name without a dot yields the whole name and is read as CSV.
        String extension = inputFile.substring(inputFile.lastIndexOf('.') + 1).toLowerCase();
        if (!extension.equals("xls") && !extension.equals("xlsx")) {
            return task.run(Paths.get(inputFile));
        }
        // The temporary CSV lives only for the task; the finally below deletes it even when the
        // task throws.
        Path csv = ExcelToCsvConverter.convert(inputFile, "sepa-generator-");
        try {
            return task.run(csv);
        } finally {
            deleteQuietly(csv);
        }
    }

    /**
     * Errors while deleting are swallowed, so cleanup in a finally block never replaces the
     * exception or result already on its way out.
     */
    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (Exception ignored) {
            // best-effort cleanup of a temporary file
        }
    }

    /**
     * Unlike java.util.function.Function, run may throw checked exceptions, which onCsv passes on
     * to its callers.
     */
    private interface CsvTask<T> {
        T run(Path csv) throws Exception;
    }

    /**
     * Receives the path to write to; run passes the part file, not the final output.
     */
    private interface XmlWriter {
        void write(String outputFile) throws Exception;
    }

    /** A checked document, ready to be written, with its [count, total, date] summary. */
    private static final class Written {
        /**
         * A lambda over the already-read document, called only once run knows where to write.
         */
        final XmlWriter writer;
        /**
         * Index 0 holds the count, 1 the total and 2 the date, in the order ConsoleView prints
         * them.
         */
        final List<String> tableResult;

        Written(XmlWriter writer, List<String> tableResult) {
            this.writer = writer;
            this.tableResult = tableResult;
        }
    }

    // --- the validation report and the XML tools, handed on to their controllers ---

    @Override
    public ValidationReportOutcome exportValidationReport(String inputFile, String htmlOutputFile,
                                                          LocalDate requestedExecutionDate, PainVersion painVersion) {
        // Forwarded unchanged to the same controller instance that run records schema results
        // into.
        return validationReports.exportValidationReport(inputFile, htmlOutputFile, requestedExecutionDate,
                painVersion);
    }

    @Override
    public ValidationReportOutcome exportValidationReport(String inputFile, String htmlOutputFile,
                                                          LocalDate requestedExecutionDate, PainVersion painVersion,
                                                          ImportMapping mapping, String mappingName) {
        return validationReports.exportValidationReport(inputFile, htmlOutputFile, requestedExecutionDate,
                painVersion, mapping, mappingName);
    }

    @Override
    public ValidationReportOutcome exportDirectDebitValidationReport(String inputFile, String htmlOutputFile,
                                                                     LocalDate requestedExecutionDate,
                                                                     DirectDebitScheme directDebitScheme) {
        // The direct-debit reports forward a scheme instead of a pain version.
        return validationReports.exportDirectDebitValidationReport(inputFile, htmlOutputFile,
                requestedExecutionDate, directDebitScheme);
    }

    @Override
    public ValidationReportOutcome exportDirectDebitValidationReport(String inputFile, String htmlOutputFile,
                                                                     LocalDate requestedExecutionDate,
                                                                     DirectDebitScheme directDebitScheme,
                                                                     ImportMapping mapping, String mappingName) {
        return validationReports.exportDirectDebitValidationReport(inputFile, htmlOutputFile,
                requestedExecutionDate, directDebitScheme, mapping, mappingName);
    }

    @Override
    public ExternalXmlValidationOutcome validateExternalXml(String xmlPath, String reportPath) {
        // The XML tools work on an existing XML file through their own controllers, separate from
        // validationReports.
        return externalXml.validateExternalXml(xmlPath, reportPath);
    }

    @Override
    public AddressReadinessOutcome analyzeAddressReadiness(String xmlPath, String reportPath) {
        return addressReadiness.analyzeAddressReadiness(xmlPath, reportPath);
    }

    @Override
    public MigrationInspection inspectSource(String sourcePath) {
        return migration.inspectSource(sourcePath);
    }

    @Override
    public MigrationOutcome migrateSepaXml(String sourcePath, String outputFile, boolean overwrite,
                                           String reportPath) {
        // overwrite is passed through as given; the controller decides what happens to an existing
        // output file.
        return migration.migrateSepaXml(sourcePath, outputFile, overwrite, reportPath);
    }

    /** Prints the results of a command-line run and remembers whether it failed. */
    private static final class ConsoleView implements GenerationView {
        private final PrintStream out;
        private final PrintStream err;
        /**
         * Set by any error and never reset, so a single error in the run makes runCommandLine
         * return 1.
         */
        boolean failed;

        ConsoleView(PrintStream out, PrintStream err) {
            this.out = out;
            this.err = err;
        }

        @Override
        public void showSuccessMessage(String message, String filePath) {
            // Prints, for example, "XML file generated: /w/out/pay.xml".
            out.println(message + ": " + filePath);
        }

        @Override
        public void showTableResult(List<String> message) {
            // Reads the first three entries of the summary list, which Written's tableResult
            // supplies.
            out.println("Transactions: " + message.get(0) + ", total: " + message.get(1) + " EUR, date: "
                    + message.get(2));
        }

        @Override
        public void showErrorMessage(String errorMessage) {
            failed = true;
            err.println(errorMessage);
        }
    }
}
