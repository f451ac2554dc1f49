package com.brirelio.pro.license.lemonsqueezy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The release preflight's artifact check, run as {@link LicenseEnvironmentPreflight} runs it, on a
 * jar of what the build put in target/classes with the Main-Class the pom's shade manifest names
 * (tests run before target/app.jar is packaged).
 */
class ReleaseArtifactCheckTest {

    private static final LemonSqueezyConfig.Mode LIVE = LemonSqueezyConfig.Mode.LIVE;

    @TempDir
    Path dir;

    @Test
    void buildOutputPassesForTheLiveEnvironment() throws Exception {
        assertEquals(List.of(), ReleaseArtifactCheck.inspect(jar(built -> built), LIVE));
    }

    @Test
    void namesAMissingOrForeignEnvironment() throws Exception {
        assertEquals(List.of("embedded licensing environment " + ReleaseArtifactCheck.ENVIRONMENT_ENTRY
                + " is missing"), ReleaseArtifactCheck.inspect(jar(built -> null), LIVE));
        byte[] test = "environment=test\n".getBytes(StandardCharsets.ISO_8859_1);
        assertEquals(List.of("embedded licensing environment is 'test', expected 'live'"),
                ReleaseArtifactCheck.inspect(jar(built -> test), LIVE));
    }

    /**
     * The build output the production classes were loaded from, as a jar whose environment entry
     * is {@code environment} applied to the built one (left out when that gives null).
     */
    private Path jar(UnaryOperator<byte[]> environment) throws Exception {
        Path classes = Path.of(ReleaseArtifactCheck.class.getProtectionDomain()
                .getCodeSource().getLocation().toURI());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, DocumentBuilderFactory.newInstance()
                .newDocumentBuilder().parse(new File("pom.xml"))
                .getElementsByTagName("mainClass").item(0).getTextContent().trim());
        Path jar = Files.createTempFile(dir, "app", ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
                byte[] bytes = Files.readAllBytes(file);
                if (name.equals(ReleaseArtifactCheck.ENVIRONMENT_ENTRY)) {
                    bytes = environment.apply(bytes);
                }
                if (bytes != null) {
                    out.putNextEntry(new JarEntry(name));
                    out.write(bytes);
                    out.closeEntry();
                }
            }
        }
        return jar;
    }
}
