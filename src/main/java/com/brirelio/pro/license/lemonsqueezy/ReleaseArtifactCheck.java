package com.brirelio.pro.license.lemonsqueezy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The packaged-artifact policy for the Lemon Squeezy licensing channel.
 *
 * <p>Checked against the finished artifact:
 * <ul>
 *   <li>which licensing environment was <em>embedded</em>;</li>
 *   <li>that {@code Main-Class} is the application entry point;</li>
 *   <li>that no developer-only entry survived packaging.</li>
 * </ul>
 *
 * <p>Developer-only classes are recognised by name rather than by a hard-coded
 * inventory. {@link LicenseEnvironmentPreflight} supplies the jar.
 */
final class ReleaseArtifactCheck {

    static final String MAIN_CLASS = "com.brirelio.generator.Generator";

    static final String ENVIRONMENT_ENTRY =
            "com/brirelio/pro/license/lemonsqueezy/license-environment.properties";

    static final String PREFERENCES_FACTORY_SERVICE =
            "META-INF/services/java.util.prefs.PreferencesFactory";

    private ReleaseArtifactCheck() {
    }

    /**
     * The decision core: every problem found, each human-readable.
     *
     * @param entryNames        every entry name in the jar
     * @param mainClass         the {@code Main-Class} manifest attribute, or {@code null}
     * @param embeddedEnvironment the environment embedded in the artifact,
     *                          or {@code null} when it has none
     * @param expected          what the artifact must ship for
     */
    static List<String> problems(Collection<String> entryNames, String mainClass,
                                 String embeddedEnvironment, LemonSqueezyConfig.Mode expected) {
        List<String> problems = new ArrayList<>();

        // Both the entry and its "environment" property are required; an entry without that
        // property counts as missing.
        if (!entryNames.contains(ENVIRONMENT_ENTRY) || embeddedEnvironment == null) {
            problems.add("embedded licensing environment " + ENVIRONMENT_ENTRY + " is missing");
        } else if (!expected.name().equalsIgnoreCase(embeddedEnvironment.trim())) {
            problems.add("embedded licensing environment is '" + embeddedEnvironment.trim()
                    + "', expected '" + expected.name().toLowerCase(Locale.ROOT) + "'");
        }

        // A null or mismatching attribute is reported; surrounding whitespace is tolerated.
        if (!MAIN_CLASS.equals(mainClass == null ? null : mainClass.trim())) {
            problems.add("Main-Class is '" + mainClass + "', expected " + MAIN_CLASS);
        }

        for (String entry : entryNames) {
            String reason = developerOnlyReason(entry);
            if (reason != null) {
                problems.add(reason + ": " + entry);
            }
        }
        return problems;
    }

    /**
     * Why an entry must never ship, or {@code null} when it is fine.
     */
    private static String developerOnlyReason(String entry) {
        // This service entry is flagged wherever it sits, before the package filter below, since
        // it lies outside com/brirelio/.
        if (PREFERENCES_FACTORY_SERVICE.equals(entry)) {
            return "Preferences store redirection service is bundled";
        }
        if (!entry.startsWith("com/brirelio/")) {
            return null;
        }
        // Anything under the dev package is flagged, class or resource alike.
        if (entry.startsWith("com/brirelio/dev/")) {
            return "developer tooling is bundled";
        }
        if (!entry.endsWith(".class")) {
            return null;
        }
        // For example "com/brirelio/a/FakeClockTest$1.class" gives simple name "FakeClockTest$1"
        // and outer name "FakeClockTest".
        String simpleName = entry.substring(entry.lastIndexOf('/') + 1, entry.length() - ".class".length());
        int nested = simpleName.indexOf('$');
        // Nested classes are judged by their outer class, so inner classes of a test class are
        // caught too.
        String outer = nested < 0 ? simpleName : simpleName.substring(0, nested);
        // Test-only classes are recognised by their naming conventions.
        if (outer.startsWith("Fake") || outer.contains("Harness") || outer.contains("Sandbox")
                || outer.endsWith("Test") || outer.endsWith("Tests")) {
            return "test-only class is bundled";
        }
        return null;
    }

    /** Inspects an artifact on disk. */
    static List<String> inspect(Path jar, LemonSqueezyConfig.Mode expected) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            List<String> names = new ArrayList<>();
            Enumeration<JarEntry> entries = file.entries();
            while (entries.hasMoreElements()) {
                names.add(entries.nextElement().getName());
            }
            Manifest manifest = file.getManifest();
            String mainClass = manifest == null ? null
                    : manifest.getMainAttributes().getValue("Main-Class");
            String environment = null;
            // Read only if present; a missing entry leaves environment null, which problems
            // reports.
            JarEntry entry = file.getJarEntry(ENVIRONMENT_ENTRY);
            if (entry != null) {
                try (InputStream in = file.getInputStream(entry)) {
                    Properties properties = new Properties();
                    properties.load(in);
                    environment = properties.getProperty("environment");
                }
            }
            return problems(names, mainClass, environment, expected);
        }
    }
}
