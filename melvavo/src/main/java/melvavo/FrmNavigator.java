/*
 * Hauptfenster: zeigt die Seiten der Messstation in einem eingebetteten Browser. Die Adresse der
 * Station wird abgefragt, mit DeviceUrls geprüft und in den Einstellungen gemerkt; jeder
 * Stationswechsel erhält ein neues Browser-Panel, das alte wird über DisposableView freigegeben.
 */
package melvavo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import melvavo.panels.DisposableView;
import melvavo.panels.PanJcefBrowser;
import melvavo.utils.BrowserDataManager;
import melvavo.utils.DeviceInfo;
import melvavo.utils.DeviceUrls;
import melvavo.utils.I18n;
import melvavo.utils.RestartManager;

public class FrmNavigator extends JFrame {

    /**
     * Preferences node for this package: the station address is stored directly in it, and the
     * dark-mode flag in its child node "window".
     */
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(FrmNavigator.class);
    private static final String PREF_STATION_ADDRESS = "stationAddress";
    private static final String PREF_DARK_MODE = "darkMode";

    private PanJcefBrowser browserPanel;
    private DeviceInfo device;
    private boolean fullscreen;

    /**
     * Builds the menu and key bindings first, so they exist before the first browser panel is
     * added. Then it either shows the saved station or asks for one.
     */
    public FrmNavigator() {
        super(I18n.text("Navigator.title"));
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1280, 800);
        setLayout(new BorderLayout());
        setJMenuBar(createMenuBar());
        // Das Menü ist im Vollbild verborgen; diese Tasten gelten, solange das Fenster den Fokus hat.
        getRootPane().registerKeyboardAction(e -> setFullscreen(!fullscreen), KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // setFullscreen(false) returns at once when the window is not in fullscreen, so Escape
        // does nothing in a normal window.
        getRootPane().registerKeyboardAction(e -> setFullscreen(false), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The empty default means that the first start opens the address prompt.
        String saved = PREFERENCES.get(PREF_STATION_ADDRESS, "");
        if (saved.isBlank()) {
            askStationAddress();
        } else {
            showStation(saved);
        }
    }

    private JMenuBar createMenuBar() {
        JMenu station = new JMenu(I18n.text("Navigator.menu.station"));
        station.add(item("Navigator.address", KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK), this::askStationAddress));
        // Before a station has been shown there is no panel, so F5 does nothing.
        station.add(item("Navigator.reload", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), () -> {
            if (browserPanel != null) browserPanel.forceReload();
        }));
        station.add(item("Navigator.demo", null, this::showDemo));
        station.addSeparator();
        station.add(item("Navigator.clearBrowserData", null, this::clearBrowserData));
        station.addSeparator();
        station.add(item("Navigator.exit", null, () -> System.exit(0)));

        JMenu view = new JMenu(I18n.text("Navigator.menu.view"));
        view.add(item("Navigator.fullscreen", KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0), () -> setFullscreen(!fullscreen)));
        // The check mark starts from the stored preference. A change is written at once but takes
        // effect only after a restart.
        JCheckBoxMenuItem darkMode = new JCheckBoxMenuItem(I18n.text("Navigator.darkMode"), isDarkMode());
        darkMode.addActionListener(e -> {
            setDarkMode(darkMode.isSelected());
            // If the user declines the restart, the new value stays stored and applies on the next
            // start.
            askRestart(I18n.text("Navigator.restart.message"));
        });
        view.add(darkMode);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(station);
        menuBar.add(view);
        return menuBar;
    }

    /**
     * A null accelerator leaves the item without a key shortcut.
     */
    private JMenuItem item(String key, KeyStroke accelerator, Runnable action) {
        JMenuItem item = new JMenuItem(I18n.text(key));
        item.setAccelerator(accelerator);
        item.addActionListener(e -> action.run());
        return item;
    }

    /** Fragt die Stationsadresse ab; eine ungültige Adresse wird gemeldet und nicht gemerkt. */
    private void askStationAddress() {
        // The dialog is prefilled with the current station's web address, or is empty before the
        // first station.
        String current = device == null ? "" : device.getWebUrl();
        String input = (String) JOptionPane.showInputDialog(this, I18n.text("Navigator.address.prompt"),
                I18n.text("Navigator.address"), JOptionPane.QUESTION_MESSAGE, null, null, current);
        // Null means the dialog was cancelled; address, preference and panel stay unchanged.
        if (input == null) {
            return;
        }
        String address;
        try {
            address = DeviceUrls.normalize(input, null);
        } catch (IllegalArgumentException exception) {
            JOptionPane.showMessageDialog(this, I18n.text("Navigator.address.invalid.message", input),
                    I18n.text("Navigator.address.invalid.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        PREFERENCES.put(PREF_STATION_ADDRESS, address);
        showStation(address);
    }

    /**
     * Normalizes again because the address may come straight from the preferences. An invalid
     * stored value is deleted, so the next start asks again, and no panel is shown.
     */
    private void showStation(String address) {
        String normalized;
        try {
            normalized = DeviceUrls.normalize(address, null);
        } catch (IllegalArgumentException exception) {
            PREFERENCES.remove(PREF_STATION_ADDRESS);
            return;
        }
        URI base = URI.create(normalized);
        // The URI host becomes the device IP, and the normalized address is kept as its web
        // address for the next prompt.
        device = new DeviceInfo(base.getHost(), normalized);
        // The old panel is taken out of the frame and its native resources are released before a
        // new one replaces it.
        if (browserPanel != null) {
            remove(browserPanel);
            ((DisposableView) browserPanel).disposeView();
        }
        browserPanel = new PanJcefBrowser(base.resolve("/acidfit/").toString(), true);
        browserPanel.setFullscreenHandler(this::setFullscreen);
        // The new panel is told the current mode, because fullscreen may already be on when the
        // station changes.
        browserPanel.setHostFullscreen(fullscreen);
        add(browserPanel, BorderLayout.CENTER);
        // Adding a component to a visible frame needs revalidate and repaint, or the new panel is
        // not laid out.
        revalidate();
        repaint();
        browserPanel.focusBrowser();
    }

    private void showDemo() {
        if (device != null && browserPanel != null) {
            browserPanel.loadUrl(DeviceUrls.demo(device));
        }
    }

    /** Vollbild ohne Fensterrahmen und Menü; Escape oder F11 kehren zurück. */
    private void setFullscreen(boolean enabled) {
        // The guard makes repeated requests for the same mode do nothing, so the frame is not
        // rebuilt without need.
        if (enabled == fullscreen) {
            return;
        }
        fullscreen = enabled;
        // Swing allows setUndecorated only while the frame is not displayable. dispose releases
        // the native window, and setVisible creates it again with the new decoration.
        dispose();
        setUndecorated(enabled);
        getJMenuBar().setVisible(!enabled);
        setExtendedState(enabled ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
        setVisible(true);
        // Neu zeichnen, sonst bleibt nach dem erneuten Anzeigen oft das alte Bild stehen.
        repaint();
        // The panel learns the new mode and gets keyboard focus back after the window has been
        // recreated.
        if (browserPanel != null) {
            browserPanel.setHostFullscreen(enabled);
            browserPanel.focusBrowser();
        }
    }

    private void clearBrowserData() {
        // Any answer other than Yes, including closing the dialog, cancels.
        if (JOptionPane.showConfirmDialog(this, I18n.text("Navigator.clearBrowserData.message"),
                I18n.text("Navigator.restart.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            // Only marks the data for deletion. The files are removed at the next start by
            // BrowserDataManager.deleteRequestedData, so a restart follows.
            BrowserDataManager.requestDeletion();
        } catch (Exception exception) {
            exception.printStackTrace();
            // If the mark cannot be written, no restart happens.
            return;
        }
        RestartManager.restart();
    }

    private void askRestart(String message) {
        if (JOptionPane.showConfirmDialog(this, message, I18n.text("Navigator.restart.title"),
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            RestartManager.restart();
        }
    }

    /** Gelesen von Main.setupLookAndFeel aus demselben Knoten "window". */
    static boolean isDarkMode() {
        // Defaults to false when nothing has been stored.
        return PREFERENCES.node("window").getBoolean(PREF_DARK_MODE, false);
    }

    static void setDarkMode(boolean enabled) {
        Preferences window = PREFERENCES.node("window");
        window.putBoolean(PREF_DARK_MODE, enabled);
        try {
            // flush writes the value to the backing store, so a process started right after the
            // restart reads the new value.
            window.flush();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
