package com.brirelio.pro.license.lemonsqueezy;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Release preflight: is the <em>packaged</em> artifact configured for the environment it
 * is meant to ship as?
 *
 * <p>Two observations are made, and both must hold:
 * <ol>
 *   <li>the active licensing environment (and, for live, the production configuration)
 *       matches the expected one;</li>
 *   <li>the packaged artifact itself passes {@link ReleaseArtifactCheck}: the embedded
 *       environment, the {@code Main-Class}, and no developer-only entries.</li>
 * </ol>
 *
 * <p>Only the artifact's <em>own</em> location is inspected, never the default
 * classpath. Running this outside a jar therefore reports "not a jar".
 *
 * <p>Usage:
 * <pre>java -cp app.jar com.brirelio.pro.license.lemonsqueezy.LicenseEnvironmentPreflight [live|test]</pre>
 *
 * <p>{@code -Dsepa.license.env} is printed when set, but it is reported as ignored.
 * Exits with status 2 when any problem is found.
 */
public final class LicenseEnvironmentPreflight {

    private LicenseEnvironmentPreflight() {
    }

    /**
     * @param args optional expected environment: {@code live} (default) or {@code test}
     */
    public static void main(String[] args) {
        // May terminate the JVM with status 2 on an unrecognised argument.
        LemonSqueezyConfig.Mode expected = expectedMode(args);
        LemonSqueezyConfig.Mode mode = LemonSqueezyConfig.activeMode();

        List<String> problems = new ArrayList<>();
        // The active mode is what was embedded at build time; the system property printed below
        // has no influence on it.
        if (mode != expected) {
            problems.add("active licensing environment is " + mode + ", expected " + expected);
        }
        if (expected == LemonSqueezyConfig.Mode.LIVE) {
            // Production checks run only for a live target; a test target skips them.
            problems.addAll(LemonSqueezyProductionCheck.problemsForLive(
                    mode, LemonSqueezyConfig.EXPECTED_STORE_ID, LemonSqueezyConfig.EXPECTED_PRODUCT_ID,
                    LemonSqueezyConfig.ACCEPTED_VARIANT_IDS, LemonSqueezyConfig.CHECKOUT_URL));
        }

        // Null when running from exploded classes, which is itself recorded as a problem rather
        // than silently passing.
        Path jar = codeSourceJar();
        if (jar == null) {
            problems.add("not running from a packaged application jar; the artifact cannot be inspected");
        } else {
            try {
                problems.addAll(ReleaseArtifactCheck.inspect(jar, expected));
            } catch (IOException unreadable) {
                problems.add("cannot read " + jar + ": " + unreadable.getMessage());
            }
        }

        final String runtime = System.getProperty("sepa.license.env");
        System.out.println("SEPA Generator Pro — licensing environment preflight");
        System.out.println("  artifact    : " + (jar == null ? "(not a jar)" : jar.getFileName()));
        System.out.println("  expected    : " + expected);
        System.out.println("  environment : " + mode + " (embedded at build time)");
        System.out.println("  -Dsepa.license.env : "
                + (runtime == null ? "(not set)" : runtime + " (ignored)"));
        System.out.println("  store id    : " + LemonSqueezyConfig.EXPECTED_STORE_ID);
        System.out.println("  product id  : " + LemonSqueezyConfig.EXPECTED_PRODUCT_ID);
        System.out.println("  variant ids : " + describeVariants(LemonSqueezyConfig.ACCEPTED_VARIANT_IDS));
        System.out.println("  checkout    : " + LemonSqueezyConfig.CHECKOUT_URL);

        if (problems.isEmpty()) {
            System.out.println("RESULT: OK — the artifact carries the " + expected + " licensing environment.");
            return;
        }
        System.out.println("RESULT: FAILED — the artifact is not acceptable:");
        for (String problem : problems) {
            System.out.println("  - " + problem);
        }
        // Status 2 on any problem; a clean run returns normally with status 0.
        System.exit(2);
    }

    private static LemonSqueezyConfig.Mode expectedMode(String[] args) {
        if (args.length == 0) {
            return LemonSqueezyConfig.Mode.LIVE;
        }
        // Only the first argument is read; case and surrounding whitespace are ignored.
        String raw = args[0].trim().toLowerCase(Locale.ROOT);
        if ("live".equals(raw)) {
            return LemonSqueezyConfig.Mode.LIVE;
        }
        if ("test".equals(raw)) {
            return LemonSqueezyConfig.Mode.TEST;
        }
        System.out.println("RESULT: FAILED — expected environment must be 'live' or 'test' (got '"
                + args[0] + "').");
        System.exit(2);
        // Unreachable after System.exit, but required for the method to compile.
        return null;
    }

    /** Only this class's own location, never the classpath. */
    private static Path codeSourceJar() {
        CodeSource source = LicenseEnvironmentPreflight.class.getProtectionDomain().getCodeSource();
        URL location = source == null ? null : source.getLocation();
        if (location == null) {
            return null;
        }
        try {
            Path path = Paths.get(location.toURI());
            // A directory location, for classes run from a build output folder, is not a jar and
            // yields null.
            return Files.isRegularFile(path) ? path : null;
        } catch (URISyntaxException | IllegalArgumentException notAFile) {
            return null;
        }
    }

    private static String describeVariants(long[] variantIds) {
        if (variantIds == null || variantIds.length == 0) {
            return "(none)";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < variantIds.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(variantIds[i]);
        }
        return sb.toString();
    }
}
