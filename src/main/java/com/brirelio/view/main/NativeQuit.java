/*
 * Registers a quit handler through java.awt.Desktop and reports whether registration succeeded.
 * The Desktop calls are made by reflection, so the class links even where the quit-handler types
 * are absent. The handler is a dynamic proxy that turns a system quit request into the supplied
 * exit routine, run later on the event dispatch thread. Every failure path returns false, and
 * caught exceptions are logged at FINE.
 */
package com.brirelio.view.main;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

/** Best-effort native Quit routing on JVMs exposing the desktop quit-handler API. */
final class NativeQuit {
    private static final Logger LOG = Logger.getLogger(NativeQuit.class.getName());

    private NativeQuit() {
    }

    static boolean install(Runnable exitApplication) {
        try {
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop desktop = Desktop.getDesktop();
            // Looked up by name so that a runtime whose Action enum lacks this constant yields
            // null instead of failing to link.
            Desktop.Action quitAction = desktopAction("APP_QUIT_HANDLER");
            if (quitAction == null || !desktop.isSupported(quitAction)) {
                return false;
            }

            Class<?> handlerType = Class.forName("java.awt.desktop.QuitHandler");
            Method setter = Desktop.class.getMethod("setQuitHandler", handlerType);
            setter.invoke(desktop, handler(handlerType, exitApplication));
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOG.log(Level.FINE, "Native Quit is not routed to the application exit", e);
            return false;
        }
    }

    static Object handler(Class<?> handlerType, Runnable exitApplication) {
        return Proxy.newProxyInstance(handlerType.getClassLoader(), new Class<?>[]{handlerType},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "handleQuitRequestWith" -> { // QuitResponse is not used.
                            // Deferred to the event dispatch thread, so the handler returns at
                            // once and the exit runs in order with other Swing work.
                            SwingUtilities.invokeLater(exitApplication);
                            return null;
                        }
                        case "equals" -> {
                            // Identity-based equals and hashCode keep the proxy consistent inside
                            // collections that hold handlers.
                            return proxy == args[0];
                        }
                        case "hashCode" -> {
                            return System.identityHashCode(proxy);
                        }
                        case "toString" -> {
                            return "SEPA Generator Pro quit handler";
                        }
                        default -> {
                            // Any other interface method gets null.
                            return null;
                        }
                    }
                });
    }

    private static Desktop.Action desktopAction(String name) {
        for (Desktop.Action action : Desktop.Action.values()) {
            if (action.name().equals(name)) {
                return action;
            }
        }
        return null;
    }
}
