/*
 * Hosts an embedded Chromium (JCEF) browser inside a Swing panel and wires host features around
 * it. Construction shows a loading label and builds the CefClient on a background SwingWorker.
 * Once that finishes on the EDT, fullscreen, load, download and file-dialog handlers are
 * installed, the browser is created, and its component goes into a card layout. That layout
 * switches between the page and a network-error card. Callbacks from CEF hand all Swing work to
 * the EDT and check the disposed flag. disposeView tears everything down and defers the native
 * close and dispose steps to a later EDT task.
 */
package melvavo.panels;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;
import org.cef.callback.CefFileDialogCallback;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefDialogHandler;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefDownloadHandlerAdapter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;

import melvavo.compute.NativeHeadBridge;
import melvavo.compute.NativePoseBridge;
import melvavo.compute.PackagedPoseModelHandler;
import melvavo.utils.BrowserNetworkDiagnostics;
import melvavo.utils.I18n;
import melvavo.utils.JcefRuntime;

/**
 * Owners must call disposeView when the view goes away; until then the native browser, client and
 * message router stay alive.
 */
public class PanJcefBrowser extends JPanel implements DisposableView {

    /**
     * Preference key for the folder last confirmed in the download save dialog; getDownloadDir
     * reads it and saveDownloadDir writes it.
     */
    private static final String PREF_LAST_DOWNLOAD_DIR = "lastDownloadDir";
    /**
     * Per-user preferences node derived from this class's package, so the remembered folder
     * survives restarts.
     */
    private static final Preferences PREFERENCES =
            Preferences.userNodeForPackage(PanJcefBrowser.class);

    private CefClient client;
    /**
     * Volatile because CEF handler callbacks read it and compare against it, while the EDT assigns
     * it and clears it on dispose.
     */
    private volatile CefBrowser browser;
    private Component browserUi;
    private BrowserImageMenu imageMenu;
    /**
     * Set only when stationNativeAllowed is true and bridge construction succeeds; it is cleared
     * after a setup failure and on dispose.
     */
    private volatile NativePoseBridge nativePoseBridge;
    private volatile NativeHeadBridge nativeHeadBridge;
    /**
     * Gates creation of the packaged pose model handler and both native bridges during
     * initBrowser.
     */
    private final boolean stationNativeAllowed;
    /**
     * Called exactly once, on the SwingWorker thread; the package-private constructor lets a
     * caller supply its own factory.
     */
    private final Callable<CefClient> clientFactory;
    /**
     * Non-null only while the error card exists; focusBrowser focuses it in place of the page.
     */
    private BrowserErrorPage networkErrorPanel;
    /**
     * Holds two cards: "browser" for the CEF component and "error" for the network-error page.
     */
    private final JPanel browserContent = new JPanel(new CardLayout());
    /**
     * URL of the last reported main-frame load failure; forceReload retries this URL instead of
     * reloading the current page.
     */
    private String failedNetworkUrl;
    /**
     * Set by disposeView; queued EDT tasks and the SwingWorker check it so nothing touches the UI
     * or keeps a client after disposal.
     */
    private boolean disposed;
    /**
     * Latest requested URL; done() reads it when creating the browser, so loadUrl calls made
     * during startup are not lost.
     */
    private String pendingUrl;
    /**
     * Mirrored into each page as window.__veloboxHostFullscreen, so the injected script only
     * intercepts Escape while the host is fullscreen.
     */
    private volatile boolean hostFullscreen;
    /**
     * No-op default, so fullscreen requests before a handler is set are simply dropped.
     */
    private Consumer<Boolean> fullscreenHandler = v -> {};
    /**
     * Both keyboard callbacks delegate to this, passing the current hostFullscreen state and
     * requestFullscreen.
     */
    private final FullscreenKeys fullscreenKeys = new FullscreenKeys();
    /**
     * Kept so disposeView can dispose the router after the client.
     */
    private CefMessageRouter fullscreenRouter;
    /**
     * True only after CEF reported entering fullscreen; it lets the matching exit be forwarded
     * while ignoring exits the host never saw begin.
     */
    private boolean nativeFullscreen;
    // Injected into each loaded frame: forwards F11/Escape to the host via the message router.
    private static final String FULLSCREEN_SCRIPT =
        """
        (() => {
            if (window.__veloboxFullscreenKeys) return;
            window.__veloboxFullscreenKeys = true;
            window.addEventListener('keydown', event => {
                if (event.key !== 'F11' && event.key !== 'Escape') return;
                if (event.key === 'Escape' && !window.__veloboxHostFullscreen) return;
                event.preventDefault(); event.stopImmediatePropagation();
                if (event.repeat) return;
                window.veloboxFullscreenQuery({request: event.key === 'F11' ? 'toggle' : 'exit'});
            }, true);
        })();
        """;
    /**
     * The handler receives the requested fullscreen state and is always invoked on the EDT through
     * requestFullscreen.
     */
    public void setFullscreenHandler(Consumer<Boolean> handler) { fullscreenHandler = handler; }
    /**
     * Stores the state and pushes the flag into the page; when leaving fullscreen it also ends any
     * document-level fullscreen, so page and host do not disagree.
     */
    public void setHostFullscreen(boolean fullscreen) { hostFullscreen = fullscreen; if (browser != null) { browser.executeJavaScript("window.__veloboxHostFullscreen=" + fullscreen + ";", browser.getURL(), 0); } if (!fullscreen && browser != null) browser.executeJavaScript("if(document.fullscreenElement) document.exitFullscreen().catch(function(){});", browser.getURL(), 0); }
    /**
     * Deferred to the EDT: it raises the window, then focuses the error card if one is shown,
     * otherwise the browser component and CEF's own focus.
     */
    public void focusBrowser() { SwingUtilities.invokeLater(() -> { Window window = SwingUtilities.getWindowAncestor(this); if (window != null) { window.toFront(); window.requestFocus(); } if (networkErrorPanel != null) { networkErrorPanel.requestFocusInWindow(); return; } if (browserUi != null) browserUi.requestFocusInWindow(); if (browser != null) browser.setFocus(true); }); }
    /**
     * Callers are CEF callbacks, so the request is moved onto the EDT and dropped if the panel was
     * disposed in the meantime.
     */
    private void requestFullscreen(boolean fullscreen) { SwingUtilities.invokeLater(() -> { if (!disposed) fullscreenHandler.accept(fullscreen); }); }
    /**
     * Registers four hooks. Key events go to fullscreenKeys. Native fullscreen changes are
     * forwarded. A router answers the script's queries: "toggle" requests the opposite of
     * hostFullscreen, "exit" requests false, and any other request returns false so other handlers
     * may take it. Load events notify the bridges and show or clear the error card. A load end
     * with status 200–599 (a 404 included) clears that card, while 0 leaves it. Every finished
     * frame is re-sent the flag and script, whose guard prevents a second listener.
     */
    private void installFullscreenHandlers() { client.addKeyboardHandler(new CefKeyboardHandlerAdapter() { @Override public boolean onKeyEvent(CefBrowser browser, CefKeyboardHandler.CefKeyEvent event) { return fullscreenKeys.handle(event.type, event.windows_key_code, hostFullscreen, PanJcefBrowser.this::requestFullscreen); } @Override public boolean onPreKeyEvent(CefBrowser browser, CefKeyboardHandler.CefKeyEvent event, BoolRef shortcut) { return fullscreenKeys.handle(event.type, event.windows_key_code, hostFullscreen, PanJcefBrowser.this::requestFullscreen); } }); client.addDisplayHandler(new CefDisplayHandlerAdapter() { @Override public void onFullscreenModeChange(CefBrowser browser, boolean fullscreen) { if (fullscreen) { nativeFullscreen = true; requestFullscreen(true); } else if (nativeFullscreen) { nativeFullscreen = false; requestFullscreen(false); } } }); fullscreenRouter = CefMessageRouter.create(new CefMessageRouter.CefMessageRouterConfig("veloboxFullscreenQuery", "veloboxFullscreenCancel")); fullscreenRouter.addHandler(new CefMessageRouterHandlerAdapter() { @Override public boolean onQuery(CefBrowser browser, CefFrame frame, long id, String request, boolean persistent, CefQueryCallback callback) { if (!"toggle".equals(request) && !"exit".equals(request)) return false; requestFullscreen("toggle".equals(request) ? !hostFullscreen : false); callback.success(""); return true; } }, true); client.addMessageRouter(fullscreenRouter); client.addLoadHandler(new CefLoadHandlerAdapter() { @Override public void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transitionType) { NativePoseBridge nativeBridge = nativePoseBridge; if (frame.isMain() && browser == PanJcefBrowser.this.browser && nativeBridge != null) nativeBridge.navigationStarted(); if (browser == PanJcefBrowser.this.browser && nativeHeadBridge != null) nativeHeadBridge.navigationStarted(frame); if (frame.isMain()) SwingUtilities.invokeLater(() -> { if (!disposed && networkErrorPanel != null) networkErrorPanel.setLoading(); }); } @Override public void onLoadError(CefBrowser browser, CefFrame frame, CefLoadHandler.ErrorCode errorCode, String errorText, String failedUrl) { if (!BrowserNetworkDiagnostics.shouldReport(frame.isMain(), errorCode)) return; BrowserNetworkDiagnostics.record(JcefRuntime.getBrowserNetworkErrorFile(), errorCode, failedUrl); SwingUtilities.invokeLater(() -> { if (!disposed) showNetworkError(errorCode, failedUrl);}); } @Override public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) { NativePoseBridge nativeBridge = nativePoseBridge; if (frame.isMain() && browser == PanJcefBrowser.this.browser && nativeBridge != null) { nativeBridge.bindBrowser(browser); nativeBridge.loaded(browser, frame); } if (browser == PanJcefBrowser.this.browser && nativeHeadBridge != null) { nativeHeadBridge.bindBrowser(browser); nativeHeadBridge.loaded(browser, frame); } if (frame.isMain() && httpStatusCode >= 200 && httpStatusCode < 600) SwingUtilities.invokeLater(PanJcefBrowser.this::clearNetworkError); frame.executeJavaScript("window.__veloboxHostFullscreen=" + hostFullscreen + ";" + FULLSCREEN_SCRIPT, frame.getURL(), 0); } }); }
    /**
     * Starts without station-native features.
     */
    public PanJcefBrowser(String startUrl) { this(startUrl, false); }
    /**
     * Uses the runtime's shared client factory.
     */
    public PanJcefBrowser(String startUrl, boolean stationNativeAllowed) { this(startUrl, stationNativeAllowed, JcefRuntime::createClient); }
    /**
     * Rejects a null factory; initBrowser only starts asynchronous creation, so the constructor
     * returns with the loading label showing.
     */
    PanJcefBrowser(String startUrl, boolean stationNativeAllowed, Callable<CefClient> clientFactory) { this.stationNativeAllowed = stationNativeAllowed; this.clientFactory = Objects.requireNonNull(clientFactory); setLayout(new BorderLayout()); initBrowser(startUrl); }

    /**
     * No-op when disposed or when no error is shown; forgetting failedNetworkUrl switches
     * forceReload back to a normal reload.
     */
    private void clearNetworkError() {
        if (disposed || networkErrorPanel == null) return;
        browserContent.remove(networkErrorPanel);
        networkErrorPanel = null;
        failedNetworkUrl = null;
        ((CardLayout) browserContent.getLayout()).show(browserContent, "browser");
        revalidate();
        repaint();
    }

    /**
     * Replaces any earlier error card, so at most one exists. Its three actions retry the failed
     * URL in this browser, open it externally, or open the network diagnostics file.
     */
    private void showNetworkError(CefLoadHandler.ErrorCode errorCode, String failedUrl) {
        if (networkErrorPanel != null) browserContent.remove(networkErrorPanel);
        failedNetworkUrl = failedUrl;
        networkErrorPanel = new BrowserErrorPage(errorCode, failedUrl, () -> { if (browser != null) browser.loadURL(failedUrl); },
            () -> openInExternalBrowser(failedUrl), () -> openFile(JcefRuntime.getBrowserNetworkErrorFile().toString()));
        browserContent.add(networkErrorPanel, "error");
        ((CardLayout) browserContent.getLayout()).show(browserContent, "error");
        networkErrorPanel.requestFocusInWindow();
        revalidate();
        repaint();
    }

    private void initBrowser(String startUrl) {
        // Stored before the worker starts; done() reads the field rather than the parameter, so a
        // later loadUrl wins.
        pendingUrl = startUrl;
        add(new JLabel(I18n.text("Browser.loading"), SwingConstants.CENTER), BorderLayout.CENTER);
        new SwingWorker<CefClient, Void>() {
            // Runs on a background thread; done() below runs on the EDT.
            @Override protected CefClient doInBackground() throws Exception { return clientFactory.call(); }
            @Override protected void done() {
                try {
                    CefClient initializedClient = get();
                    // The panel was disposed while the factory ran, so the fresh client is
                    // released at once and nothing is built.
                    if (disposed) { initializedClient.dispose(); return; }
                    client = initializedClient;
                    if (stationNativeAllowed) {
                        new PackagedPoseModelHandler(client, pendingUrl);
                        // An IllegalArgumentException from the bridge constructors is swallowed,
                        // so setup continues without native pose support.
                        try { nativePoseBridge = new NativePoseBridge(client, pendingUrl); nativeHeadBridge = new NativeHeadBridge(client, pendingUrl); }
                        catch (IllegalArgumentException ex) { if (nativePoseBridge != null) nativePoseBridge.close(); nativePoseBridge = null; }
                    }
                    // Handlers are attached to the client before createBrowser, so events from the
                    // very first page load reach them.
                    installFullscreenHandlers();
                    installDownloadHandler();
                    installFileDialogHandler();
                    imageMenu = new BrowserImageMenu(PanJcefBrowser.this, client);
                    // The two false arguments request a windowed, non-transparent browser rather
                    // than off-screen rendering.
                    browser = client.createBrowser(pendingUrl, false, false);
                    // Binds the bridges right away; onLoadEnd binds them again after each load.
                    if (nativePoseBridge != null) nativePoseBridge.bindBrowser(browser);
                    if (nativeHeadBridge != null) nativeHeadBridge.bindBrowser(browser);
                    browserUi = browser.getUIComponent();
                    // Drops the loading label before the card panel is added.
                    removeAll();
                    browserContent.add(browserUi, "browser");
                    add(browserContent, BorderLayout.CENTER);
                } catch (Exception ex) {
                    // Any failure, including a factory exception surfaced by get(), unwinds what
                    // was built so far; client disposal is postponed to a later EDT task.
                    if (nativePoseBridge != null) { nativePoseBridge.close(); nativePoseBridge = null; }
                    if (nativeHeadBridge != null) { nativeHeadBridge.close(); nativeHeadBridge = null; }
                    if (imageMenu != null) { imageMenu.close(); imageMenu = null; }
                    if (client != null) { CefClient failedClient = client; client = null; SwingUtilities.invokeLater(failedClient::dispose); }
                    // After disposal the failure is silent, because the panel no longer shows
                    // anything.
                    if (disposed) return;
                    ex.printStackTrace();
                    removeAll();
                    showBrowserError(pendingUrl);
                }
                // Both paths changed the panel's children, so layout and paint must be refreshed.
                revalidate();
                repaint();
            }
        }.execute();
    }

    /**
     * The message is HTML inside a JLabel, so localized newlines become <br> and the log path is
     * escaped before insertion.
     */
    private void showBrowserError(String startUrl) {
        JPanel errorPanel = new JPanel();
        errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.Y_AXIS));
        JLabel message = new JLabel(
                "<html><center>"
                + I18n.text("Browser.initializationError.message").replace("\n", "<br>")
                + "<br><br>"
                + I18n.text("Browser.errorLog.label") + ":<br>"
                + escapeHtml(JcefRuntime.getLogFile().toString())
                + "</center></html>",
                SwingConstants.CENTER
        );
        message.setAlignmentX(Component.CENTER_ALIGNMENT);
        JButton externalBrowserButton = new JButton(I18n.text("Browser.openExternal.button"));
        externalBrowserButton.addActionListener(e -> openInExternalBrowser(startUrl));
        JButton logButton = new JButton(I18n.text("Browser.openLog.button"));
        logButton.addActionListener(e -> openFile(JcefRuntime.getLogFile().toString()));
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(externalBrowserButton);
        buttonPanel.add(logButton);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        errorPanel.add(Box.createVerticalGlue());
        errorPanel.add(message);
        errorPanel.add(Box.createVerticalStrut(18));
        errorPanel.add(buttonPanel);
        errorPanel.add(Box.createVerticalGlue());
        add(errorPanel, BorderLayout.CENTER);
    }

    private void openInExternalBrowser(String url) {
        try {
            // A missing desktop integration or BROWSE action becomes an exception, so it shares
            // the error dialog with URI syntax and launch failures.
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) throw new UnsupportedOperationException(I18n.text("Browser.unsupported"));
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, I18n.text("Browser.openExternal.error.message") + ":\n" + e.getMessage(),
                    I18n.text("Browser.openExternal.error.title"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Does nothing before the browser exists. After a network error it reloads the failed URL and
     * shows the loading state; otherwise it reloads bypassing the cache.
     */
    public void forceReload() {
        if (browser == null) return;
        if (failedNetworkUrl != null) {
            if (networkErrorPanel != null) networkErrorPanel.setLoading(); browser.loadURL(failedNetworkUrl);
        }
        else browser.reloadIgnoreCache();
    }

    /**
     * onBeforeDownload returns true right after scheduling a save dialog on the EDT and keeps the
     * callback until the user decides. Any cancel path just returns without calling Continue. A
     * blank suggested name becomes "download" and is sanitized; for example, "a/b:c?.txt" becomes
     * "a_b_c_.txt".
     */
    private void installDownloadHandler() {
        client.addDownloadHandler(new CefDownloadHandlerAdapter() {
            @Override public boolean onBeforeDownload(CefBrowser browser, CefDownloadItem downloadItem, String suggestedName, CefBeforeDownloadCallback callback) {
                try {
                    String filename = suggestedName; if (filename == null || filename.isBlank()) filename = "download";
                    filename = sanitizeFilename(filename);
                    Path downloadDir = getDownloadDir();
                    // The folder is created before the dialog, so the chooser can open inside it.
                    Files.createDirectories(downloadDir);
                    String finalFilename = filename;
                    SwingUtilities.invokeLater(() -> {
                        try {
                            JFileChooser chooser = new JFileChooser(downloadDir.toFile()); chooser.setDialogTitle(I18n.text("File.saveAs")); chooser.setSelectedFile(downloadDir.resolve(finalFilename).toFile());
                            int result = chooser.showSaveDialog(PanJcefBrowser.this); if (result != JFileChooser.APPROVE_OPTION) { System.out.println("Download vom Benutzer abgebrochen"); return; }
                            File selectedFile = chooser.getSelectedFile(); if (selectedFile == null) { System.out.println("Download abgebrochen: keine Datei gewählt"); return; }
                            // The chosen path is made absolute and normalized, and its parent
                            // folder is created if needed.
                            Path targetFile = selectedFile.toPath().toAbsolutePath().normalize(); Path parentDir = targetFile.getParent(); if (parentDir != null) Files.createDirectories(parentDir);
                            if (Files.exists(targetFile)) { int overwrite = JOptionPane.showConfirmDialog(PanJcefBrowser.this, I18n.text("File.overwrite.message", targetFile), I18n.text("File.overwrite.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE); if (overwrite != JOptionPane.YES_OPTION) { System.out.println("Download abgebrochen: Datei nicht überschrieben"); return; } }
                            // The folder is remembered only after the user has confirmed any
                            // overwrite.
                            if (parentDir != null) saveDownloadDir(parentDir);
                            // The false argument tells CEF not to show its own save dialog, since
                            // the user has already picked the file here.
                            callback.Continue(targetFile.toAbsolutePath().toString(), false); System.out.println("Download gestartet: " + targetFile.toAbsolutePath());
                        } catch (Exception e) { e.printStackTrace(); JOptionPane.showMessageDialog(PanJcefBrowser.this, I18n.text("Download.startError", e.getMessage()), I18n.text("Download.error.title"), JOptionPane.ERROR_MESSAGE); }
                    }); return true;
                } catch (Exception e) { e.printStackTrace(); SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(PanJcefBrowser.this, I18n.text("Download.startError", e.getMessage()), I18n.text("Download.error.title"), JOptionPane.ERROR_MESSAGE)); return false; }
            }
            // When a download completes, the user is offered to open the file; a cancellation is
            // only logged.
            @Override public void onDownloadUpdated(CefBrowser browser, CefDownloadItem downloadItem, CefDownloadItemCallback callback) { if (downloadItem.isComplete()) { String fullPath = downloadItem.getFullPath(); System.out.println("Download fertig: " + fullPath); SwingUtilities.invokeLater(() -> { int result = JOptionPane.showConfirmDialog(PanJcefBrowser.this, I18n.text("Download.finished.message", fullPath), I18n.text("Download.finished.title"), JOptionPane.YES_NO_OPTION); if (result == JOptionPane.YES_OPTION) openFile(fullPath); }); } if (downloadItem.isCanceled()) System.out.println("Download abgebrochen"); }
        });
    }

    /**
     * Always returns true and answers later on the EDT. Cancelling or selecting nothing calls
     * Cancel, multi-select mode returns every chosen path, and save mode uses a save dialog.
     */
    private void installFileDialogHandler() {
        client.addDialogHandler(new CefDialogHandler() {
            @Override public boolean onFileDialog(CefBrowser browser, FileDialogMode mode, String title, String default_file_path, Vector<String> accept_filters, Vector<String> accept_extensions, Vector<String> accept_descriptions, CefFileDialogCallback callback) {
                SwingUtilities.invokeLater(() -> { try { JFileChooser chooser = createUploadFileChooser(mode, title, default_file_path, mergeAcceptFilters(accept_filters, accept_extensions)); int result; if (mode == FileDialogMode.FILE_DIALOG_SAVE) result = chooser.showSaveDialog(PanJcefBrowser.this); else result = chooser.showOpenDialog(PanJcefBrowser.this); if (result != JFileChooser.APPROVE_OPTION) { callback.Cancel(); return; } Vector<String> selectedFiles = new Vector<>(); if (mode == FileDialogMode.FILE_DIALOG_OPEN_MULTIPLE) { File[] files = chooser.getSelectedFiles(); if (files != null) for (File file : files) if (file != null) selectedFiles.add(file.getAbsolutePath()); } else { File file = chooser.getSelectedFile(); if (file != null) selectedFiles.add(file.getAbsolutePath()); } if (selectedFiles.isEmpty()) { callback.Cancel(); return; } callback.Continue(selectedFiles); } catch (Exception e) { e.printStackTrace(); callback.Cancel(); JOptionPane.showMessageDialog(PanJcefBrowser.this, I18n.text("File.dialogError", e.getMessage()), I18n.text("File.select"), JOptionPane.ERROR_MESSAGE); } });
                return true;
            }
        });
    }

    /**
     * Null vectors are skipped and order is filters first, then extensions; duplicates across both
     * are kept.
     */
    private Vector<String> mergeAcceptFilters(Vector<String> acceptFilters, Vector<String> acceptExtensions) { Vector<String> mergedFilters = new Vector<>(); if (acceptFilters != null) mergedFilters.addAll(acceptFilters); if (acceptExtensions != null) mergedFilters.addAll(acceptExtensions); return mergedFilters; }

    /**
     * Starts in the default path if it is a directory. Otherwise it starts in that path's parent
     * with the file preselected, or falls back to getUploadDir. Only files can be picked, and
     * multi-select is on only for FILE_DIALOG_OPEN_MULTIPLE.
     */
    private JFileChooser createUploadFileChooser(CefDialogHandler.FileDialogMode mode, String title, String defaultFilePath, Vector<String> acceptFilters) {
        File initialFile = determineInitialUploadFile(defaultFilePath); JFileChooser chooser; if (initialFile != null && initialFile.isDirectory()) chooser = new JFileChooser(initialFile); else if (initialFile != null && initialFile.getParentFile() != null) { chooser = new JFileChooser(initialFile.getParentFile()); chooser.setSelectedFile(initialFile); } else chooser = new JFileChooser(getUploadDir().toFile());
        chooser.setDialogTitle(title != null && !title.isBlank() ? title : I18n.text("File.select")); chooser.setFileSelectionMode(JFileChooser.FILES_ONLY); chooser.setMultiSelectionEnabled(mode == CefDialogHandler.FileDialogMode.FILE_DIALOG_OPEN_MULTIPLE); installUploadFileFilters(chooser, acceptFilters); return chooser;
    }

    /**
     * A blank or unparseable default path yields null, which sends the chooser to the upload
     * folder.
     */
    private File determineInitialUploadFile(String defaultFilePath) { if (defaultFilePath == null || defaultFilePath.isBlank()) return null; try { return Paths.get(defaultFilePath).toFile(); } catch (Exception e) { return null; } }

    /**
     * Uses the download folder if it exists, otherwise the home directory, or "." if user.home is
     * unset.
     */
    private Path getUploadDir() { Path downloadDir = getDownloadDir(); if (Files.isDirectory(downloadDir)) return downloadDir; return Paths.get(System.getProperty("user.home", ".")); }

    private void installUploadFileFilters(JFileChooser chooser, Vector<String> acceptFilters) {
        if (acceptFilters == null || acceptFilters.isEmpty()) return;
        for (String acceptFilter : acceptFilters) { List<String> extensions = extractExtensions(acceptFilter); if (extensions.isEmpty()) continue; String description = String.join(", ", extensions.stream().map(extension -> "*." + extension).toList()); chooser.addChoosableFileFilter(new FileNameExtensionFilter(description, extensions.toArray(String[]::new))); }
    }

    /**
     * Splits on ';' or ',', trims, keeps only entries that start with a dot, strips it and drops
     * empties. Duplicates are removed case-sensitively, so " .PNG, image/png,.png" yields [PNG,
     * png].
     */
    private List<String> extractExtensions(String acceptFilter) { if (acceptFilter == null || acceptFilter.isBlank()) return List.of(); return Arrays.stream(acceptFilter.split("[;,]")).map(String::trim).filter(value -> value.startsWith(".")).map(value -> value.substring(1)).filter(value -> !value.isBlank()).distinct().toList(); }

    /**
     * Returns the saved folder only if it parses and is an existing directory; otherwise it
     * returns home/Downloads, which is not checked to exist.
     */
    private Path getDownloadDir() {
        String home = System.getProperty("user.home", ".");
        Path defaultDir = Paths.get(home, "Downloads");
        String savedDir = PREFERENCES.get(PREF_LAST_DOWNLOAD_DIR, "");
        if (savedDir.isBlank()) return defaultDir;
        try { Path path = Paths.get(savedDir).toAbsolutePath().normalize(); if (!Files.isDirectory(path)) return defaultDir; return path; }
        catch (Exception e) { System.err.println("Gespeicherter Downloadpfad ist ungültig: " + savedDir); return defaultDir; }
    }

    /**
     * flush writes the value to the backing store now; any failure is logged rather than thrown,
     * so a download never fails over it.
     */
    private void saveDownloadDir(Path directory) { if (directory == null) return; try { PREFERENCES.put(PREF_LAST_DOWNLOAD_DIR, directory.toAbsolutePath().normalize().toString()); PREFERENCES.flush(); } catch (Exception e) { System.err.println("Downloadpfad konnte nicht gespeichert werden: " + e.getMessage()); } }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore and trims; a result left blank becomes
     * "download".
     */
    private String sanitizeFilename(String filename) { String safe = filename.replaceAll("[\\\\/:*?\"<>|]", "_").trim(); if (safe.isBlank()) return "download"; return safe; }

    /**
     * A blank path does nothing, and a missing file gives a warning. Without desktop support an
     * info dialog names the saved path, and failures from Desktop.open show an error dialog.
     */
    private void openFile(String fullPath) {
        try {
            if (fullPath == null || fullPath.isBlank()) return;
            File file = new File(fullPath); if (!file.exists()) { JOptionPane.showMessageDialog(this, I18n.text("File.notFound", fullPath), I18n.text("File.open"), JOptionPane.WARNING_MESSAGE); return; }
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(file); else JOptionPane.showMessageDialog(this, I18n.text("File.autoOpenUnsupported", fullPath), I18n.text("File.saved"), JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception e) { e.printStackTrace(); JOptionPane.showMessageDialog(this, I18n.text("File.openError", e.getMessage()), I18n.text("File.open"), JOptionPane.ERROR_MESSAGE); }
    }

    /**
     * Remembers the URL for initBrowser in case the browser does not exist yet, and otherwise
     * loads it now.
     */
    public void loadUrl(String url) { pendingUrl = url; if (browser != null) browser.loadURL(url); }
    /**
     * The flag is set first, so queued callbacks and the pending worker stand down. Nulling the
     * fields turns later loadUrl, forceReload and focus calls into no-ops. The native browser is
     * force-closed, then the client and the router are disposed, in that order on a later EDT
     * turn.
     */
    @Override public void disposeView() {
        disposed = true;
        if (nativePoseBridge != null) { nativePoseBridge.close(); nativePoseBridge = null; }
        if (nativeHeadBridge != null) { nativeHeadBridge.close(); nativeHeadBridge = null; }
        if (imageMenu != null) { imageMenu.close(); imageMenu = null; }
        if (browserUi != null) browserContent.remove(browserUi);
        CefBrowser closingBrowser = browser; browser = null; CefClient closingClient = client; client = null; CefMessageRouter closingFullscreen = fullscreenRouter; fullscreenRouter = null; browserUi = null;
        SwingUtilities.invokeLater(() -> { if (closingBrowser != null) closingBrowser.close(true); if (closingClient != null) closingClient.dispose(); if (closingFullscreen != null) closingFullscreen.dispose(); });
    }
    /**
     * '&' is replaced first so the entities added afterwards are not escaped again; "a<b&c"
     * becomes "a&lt;b&amp;c", and null becomes "".
     */
    private String escapeHtml(String value) { if (value == null) return ""; return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
