package com.brirelio.view;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands web links, mail addresses, files and folders to the desktop. Where the desktop cannot do
 * it (headless, unsupported, no handler), a warning shows the link or path so the user can open it
 * by hand. Nothing is thrown.
 */
public final class ExternalLinks {

    private static final Logger LOGGER = Logger.getLogger(ExternalLinks.class.getName());

    private ExternalLinks() {
    }

    /** Opens an {@code https:} link in the browser, or a {@code mailto:} link in the mail client. */
    public static void open(String uri, Component parent) {
        try {
            URI target = new URI(uri);
            boolean mail = "mailto".equalsIgnoreCase(target.getScheme());
            Desktop desktop = desktop(mail ? Desktop.Action.MAIL : Desktop.Action.BROWSE);
            if (mail) {
                desktop.mail(target);
            } else {
                desktop.browse(target);
            }
        } catch (Exception e) {
            failed(parent, "Open link",
                    "The link could not be opened automatically. Please open it yourself:", uri, e);
        }
    }

    /** Opens a file with its default program, or a folder in the file manager. */
    public static void openFile(File file, Component parent) {
        try {
            desktop(Desktop.Action.OPEN).open(file);
        } catch (Exception e) {
            failed(parent, "Open file", "The file could not be opened automatically. You can find it here:",
                    String.valueOf(file), e);
        }
    }

    /** Shows the file selected in its folder, or else opens the folder that holds it. */
    public static void showInFolder(File file, Component parent) {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
                Desktop.getDesktop().browseFileDirectory(file);
            } else {
                desktop(Desktop.Action.OPEN).open(file.getAbsoluteFile().getParentFile());
            }
        } catch (Exception e) {
            failed(parent, "Show in folder",
                    "The folder could not be opened automatically. You can find the file here:",
                    String.valueOf(file), e);
        }
    }

    private static Desktop desktop(Desktop.Action action) {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(action)) {
            throw new UnsupportedOperationException("The desktop does not support " + action);
        }
        return Desktop.getDesktop();
    }

    private static void failed(Component parent, String title, String text, String target, Exception e) {
        LOGGER.log(Level.INFO, title + " failed for " + target + ": " + e);
        AppDialogs.show(parent, title, text + "\n\n" + target, AppDialogs.Kind.WARNING);
    }
}
