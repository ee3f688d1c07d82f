/*
 * Starts the desktop application: after setting up translations and the look and feel, it waits on
 * any earlier process named in the arguments, takes the single-instance guard, and stops if
 * another instance already runs. Startup then deletes browser data that was queued for deletion
 * and registers a shutdown hook that closes the browser runtime, then the native runtime, then
 * releases the guard. The main window is built on the Swing event thread; afterwards the
 * activation handler restores and raises it, while update checks and browser preloading run in the
 * background.
 */
package melvavo;

import de.velometrik.laf.VelometrikApplication;
import de.velometrik.laf.VelometrikDarkLaf;
import de.velometrik.laf.VelometrikLaf;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Taskbar;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import melvavo.compute.NativeRuntime;
import melvavo.utils.BrowserDataManager;
import melvavo.utils.I18n;
import melvavo.utils.JcefRuntime;
import melvavo.utils.RestartManager;
import melvavo.utils.SingleInstanceManager;
import melvavo.utils.UpdateManager;

public class Main {
    // Betriebssystem bestimmen (z.B. "windows 10", "linux", "mac os x")
    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static void main(String[] args) {
        // Anwendung vor dem GUI-Start initialisieren und Look and Feel vorbereiten.
        I18n.initialize();
        // Must run before any Swing component exists, including the single-instance dialogs below,
        // so that every window and dialog uses the chosen look and feel.
        setupLookAndFeel();

        // Called before the instance guard is acquired, so any wait for an earlier process passed
        // in the arguments ends before the guard check runs.
        RestartManager.waitForPreviousProcess(args);

        try {
            // Three cases: another instance was activated, so this launch exits silently; another
            // instance holds the guard but could not be reached, so an information dialog is shown
            // and this launch exits; any other result continues startup.
            SingleInstanceManager.AcquireResult instanceResult = SingleInstanceManager.acquire();

            if (instanceResult == SingleInstanceManager.AcquireResult.EXISTING_INSTANCE_ACTIVATED) {
                return;
            }

            if (instanceResult == SingleInstanceManager.AcquireResult.EXISTING_INSTANCE_NOT_REACHABLE) {
                JOptionPane.showMessageDialog(
                    null,
                    I18n.text("Main.singleInstance.running.message"),
                    I18n.text("Main.singleInstance.running.title"),
                    JOptionPane.INFORMATION_MESSAGE
                );
                return;
            }
        } catch (Exception exception) {
            // A failure of the guard itself also ends startup, after the stack trace is printed
            // and the exception message is appended to the error dialog.
            exception.printStackTrace();

            JOptionPane.showMessageDialog(
                null,
                I18n.text("Main.singleInstance.guardError.message") + "\n\n" + exception.getMessage(),
                I18n.text("Main.singleInstance.guardError.title"),
                JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        try {
            // Runs only after the guard is held, and before the browser runtime is preloaded
            // below.
            BrowserDataManager.deleteRequestedData();
        } catch (Exception exception) {
            // Löschen angeforderter Browserdaten soll den Programmstart nicht verhindern.
            exception.printStackTrace();
        }

        // The hook runs when the JVM exits; the guard is released last, after both runtimes were
        // asked to close.
        Runtime.getRuntime().addShutdownHook(
            new Thread(() -> {
                JcefRuntime.shutdown();
                NativeRuntime.shared().close();
                SingleInstanceManager.release();
            }, "application-shutdown")
        );

        // The window and everything that touches it are created on the event dispatch thread, as
        // Swing requires.
        SwingUtilities.invokeLater(() -> {
            // Icon aus dem Classpath laden
            Image appIcon = loadAppIcon();

            FrmNavigator window = new FrmNavigator();
            VelometrikApplication.install(window);

            // loadAppIcon returns null when the resource is missing; the window then keeps its
            // default icon and the taskbar is left unchanged.
            if (appIcon != null) {
                window.setIconImage(appIcon);
                setTaskbarIcon(appIcon);
            }

            window.setLocationRelativeTo(null);
            window.setVisible(true);
            // The handler may be called from a non-Swing thread, so it posts back to the event
            // thread. Only the ICONIFIED bit is cleared, keeping any maximized state: state 7
            // (ICONIFIED 1 plus MAXIMIZED_BOTH 6) becomes 6.
            SingleInstanceManager.setActivationHandler(() -> SwingUtilities.invokeLater(() -> {
                int state = window.getExtendedState();

                if ((state & Frame.ICONIFIED) != 0) {
                    window.setExtendedState(state & ~Frame.ICONIFIED);
                }

                window.setVisible(true);
                window.toFront();
                window.requestFocus();
            }));
            UpdateManager.checkForUpdatesAsync(window);
            // The error callback may arrive on a background thread, so the dialog is posted to the
            // event thread; it shows the path of the browser log file.
            JcefRuntime.preloadAsync(error -> SwingUtilities.invokeLater(() ->
                JOptionPane.showMessageDialog(
                    window,
                    I18n.text("Main.chromiumError.message")
                        + "\n\n"
                        + I18n.text("Browser.errorLog.label")
                        + ":\n"
                        + JcefRuntime.getLogFile(),
                    I18n.text("Main.chromiumError.title"),
                    JOptionPane.ERROR_MESSAGE
                )
            ));
        });
    }

    /**
     * The dark-mode flag comes from the "window" preference node under FrmNavigator's package and
     * defaults to false, giving the light theme. Any failure, including a false return from setup,
     * falls back to the cross-platform look and feel.
     */
    public static void setupLookAndFeel() {
        try {
            var window = Preferences
                .userNodeForPackage(FrmNavigator.class)
                .node("window");
            boolean darkModeEnabled = window.getBoolean("darkMode", false);

            boolean velometrikLookAndFeelInstalled = darkModeEnabled
                ? VelometrikDarkLaf.setup()
                : VelometrikLaf.setup();

            // Wenn VelometrikLAF nicht installiert wird, auf das Cross-Platform-LAF ausweichen.
            if (!velometrikLookAndFeelInstalled) {
                // Turns a false return into an exception so it takes the same fallback path as a
                // technical error.
                throw new IllegalStateException("VelometrikLAF could not be installed");
            }

            // Einheitliche Basisgröße für Icon-Buttons.
            UIManager.put("Velometrik.iconButton.size", 38);
        } catch (Exception exception) {
            exception.printStackTrace();

            try {
                // Fallback nur bei technischem Fehler.
                // Normalfall bleibt der Velometrik-LAF.
                UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception fallbackException) {
                // If the fallback also fails, the error is only printed and Swing keeps whatever
                // look and feel is current.
                fallbackException.printStackTrace();
            }
        }
    }

    /**
     * The path is absolute from the classpath root; a missing resource is reported on stderr and
     * yields null instead of an exception.
     */
    private static Image loadAppIcon() {
        String resourcePath = "/melvavo/images/velometrik.png";
        URL iconUrl = Main.class.getResource(resourcePath);

        if (iconUrl == null) {
            System.err.println("Icon nicht gefunden: " + resourcePath);
            return null;
        }

        return new ImageIcon(iconUrl).getImage();
    }

    private static void setTaskbarIcon(Image appIcon) {
        // Taskbar-Icon ist optional
        try {
            // Even when a taskbar is supported, setIconImage throws UnsupportedOperationException
            // if the platform lacks the icon feature, which the catch below absorbs.
            if (Taskbar.isTaskbarSupported()) {
                Taskbar.getTaskbar().setIconImage(appIcon);
            }
        } catch (UnsupportedOperationException | SecurityException ignored) {
            // bewusst ignoriert: nicht unterstützt oder blockiert
        }
    }

    // ---- Betriebssystemprüfungen ----------------------------------------

    // Prüft, ob es sich um Windows handelt
    public static boolean isWindows() {
        return OS.contains("win");
    }

    // Prüft, ob es sich um macOS handelt
    public static boolean isMac() {
        return OS.contains("mac");
    }

    // Prüft, ob es sich um Unix/Linux handelt
    public static boolean isUnix() {
        // Matches substrings such as "nux" in "linux" and "aix" in "aix", so several Unix variants
        // count as Unix.
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
    }

    // Prüft, ob es sich um Solaris handelt
    public static boolean isSolaris() {
        return OS.contains("sunos");
    }
}
