package melvavo.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Prüft im Internet, ob für das aktuelle Betriebssystem eine neuere Version
 * verfügbar ist, und speichert einen gewählten Installer aus dem
 * Download-Repository auf dem lokalen Rechner.
 */
public final class UpdateManager {

	private static final String BASE_URL =
	        System.getProperty("melvavo.update.baseUrl", "https://downloads.example/melvavo/");

    private static final String VERSION_URL =
            BASE_URL + "version.json";

    private static final Duration CONNECT_TIMEOUT =
            Duration.ofSeconds(10);

    private static final Duration REQUEST_TIMEOUT =
            Duration.ofSeconds(20);

    private static final HttpClient HTTP_CLIENT =
            HttpClient.newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();

    /**
     * Interne Daten eines verfügbaren Updates.
     *
     * @param version neue Versionsnummer aus version.json
     * @param fileName Dateiname des passenden Installers
     */
    record UpdateInfo(
            String version,
            String fileName
    ) {
    }

    private UpdateManager() {
        // Diese Klasse enthält nur statische Hilfsmethoden.
    }

    /**
     * Startet die Versionsprüfung im Hintergrund.
     *
     * <p>Der HTTP-Aufruf blockiert die Swing-Oberfläche nicht. Erst zum Anzeigen
     * des Hinweisdialogs wird wieder der Swing Event Dispatch Thread verwendet.</p>
     *
     * @param parent übergeordnete Komponente für Dialoge
     */
    public static void checkForUpdatesAsync(Component parent) {
        String currentVersion = getCurrentVersion();

        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(URI.create(VERSION_URL))
                        .timeout(REQUEST_TIMEOUT)
                        .header("Accept", "application/json")
                        .header("User-Agent", "melvavo/" + currentVersion)
                        .GET()
                        .build();

        HTTP_CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        throw new IllegalStateException(
                                "Versionsprüfung fehlgeschlagen. HTTP-Status: "
                                        + response.statusCode()
                        );
                    }

					return findNewestVersion(response.body());
                })
                .thenAccept(updateInfo -> {
                    if (updateInfo == null) {
                        // Es ist keine passende Version verfügbar.
                        return;
                    }

                    if (compareVersions(updateInfo.version(), currentVersion) <= 0) {
                        // Die installierte Version ist bereits aktuell.
                        return;
                    }

                    SwingUtilities.invokeLater(() ->
                            showUpdateDialog(parent, currentVersion, updateInfo)
                    );
                })
                .exceptionally(exception -> {
                    // Die Hauptanwendung soll nicht abstürzen, wenn die version.json
                    // nicht erreichbar oder fehlerhaft ist.
					System.err.println(
							"Die Updateprüfung konnte nicht durchgeführt werden: "
									+ getRootCauseMessage(exception)
					);
                    return null;
                });
    }

    /**
     * Liefert die aktuell installierte Versionsnummer.
     *
     * <p>Vorrangig wird die JVM-Option {@code -Dmelvavo.version=...}
     * verwendet. Ist sie nicht gesetzt, wird hilfsweise die Implementation-
     * Version des JAR-Manifests gelesen. Ohne beide Angaben wird
     * {@code development} verwendet; ein automatisches Update wird dann nicht
     * als nötig erkannt.</p>
     *
     * @return aktuelle Versionsnummer
     */
    public static String getCurrentVersion() {
        // 1. Über die JVM-Option gesetzte Version.
        String systemVersion =
                System.getProperty("melvavo.version");

        if (systemVersion != null && !systemVersion.isBlank()) {
            return systemVersion.trim();
        }

        // 2. Version aus dem Manifest des Pakets.
        Package applicationPackage =
                UpdateManager.class.getPackage();

        if (applicationPackage != null) {
            String manifestVersion =
                    applicationPackage.getImplementationVersion();

            if (manifestVersion != null && !manifestVersion.isBlank()) {
                return manifestVersion.trim();
            }
        }

        // 3. Weder JVM-Option noch Manifest-Version vorhanden.
        return "development";
    }

    /**
     * Liest version.json und bestimmt unter allen Einträgen für das aktuelle
     * Betriebssystem die neueste Version.
     *
     * @param jsonText Inhalt der version.json
     * @return neueste verfügbare Version für das aktuelle Betriebssystem oder null
     */
    static UpdateInfo findNewestVersion(String jsonText) {
        JSONObject root =
                new JSONObject(jsonText);

        JSONArray versions =
                root.getJSONArray("versionen");

        String currentOs =
                getCurrentOs();

        UpdateInfo newestVersion =
                null;

        for (int index = 0; index < versions.length(); index++) {
            JSONObject entry =
                    versions.getJSONObject(index);

            String version =
                    entry.optString("version", "").trim();

            String fileName =
                    entry.optString("name", "").trim();

            String operatingSystem =
                    entry.optString("os", "").trim().toLowerCase();

            if (version.isEmpty()
                    || fileName.isEmpty()
                    || operatingSystem.isEmpty()) {
                continue;
            }

            // Nur Einträge für das aktuelle Betriebssystem werden berücksichtigt.
            if (!operatingSystem.equals(currentOs)) {
                continue;
            }

            if (!isSafeFileName(fileName)) {
                System.err.println("Ungültiger Dateiname in version.json: " + fileName);
                continue;
            }

            UpdateInfo candidate =
                    new UpdateInfo(version, fileName);

            if (newestVersion == null
                    || compareVersions(candidate.version(), newestVersion.version()) > 0) {

                newestVersion =
                        candidate;
            }
        }

        return newestVersion;
    }

    /**
     * Prüft, dass der Dateiname aus dem JSON nicht aus dem Basisverzeichnis
     * der Downloads herausführt.
     *
     * @param fileName Dateiname aus dem JSON
     * @return true, wenn der Dateiname für den fest definierten BASE_URL sicher ist
     */
    private static boolean isSafeFileName(String fileName) {
        return !fileName.contains("/")
                && !fileName.contains("\\")
                && !fileName.contains("..");
    }

    /**
     * Ermittelt das aktuelle Betriebssystem in der im JSON verwendeten
     * abgekürzten Form.
     *
     * @return win, mac, linux oder unknown
     */
    private static String getCurrentOs() {
        String osName =
                System.getProperty("os.name", "").toLowerCase();

        if (osName.contains("win")) {
            return "win";
        }

        if (osName.contains("mac")) {
            return "mac";
        }

        if (osName.contains("nix")
                || osName.contains("nux")
                || osName.contains("aix")) {

            return "linux";
        }

        return "unknown";
    }

    /**
     * Zeigt einen Dialog, ob die gefundene neue Version geladen werden soll.
     *
     * @param parent übergeordnete Komponente
     * @param currentVersion installierte Versionsnummer
     * @param updateInfo neue verfügbare Version samt Dateiname
     */
    private static void showUpdateDialog(Component parent, String currentVersion, UpdateInfo updateInfo) {
        String displayedCurrentVersion = "development".equals(currentVersion)
                ? I18n.text("Update.development")
                : currentVersion;

        String message = I18n.text("Update.available.message",
                displayedCurrentVersion, updateInfo.version());

        int result = JOptionPane.showConfirmDialog(
                parent,
                message,
                I18n.text("Update.available.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE
        );

        if (result == JOptionPane.YES_OPTION) {
            chooseDownloadLocation(parent, updateInfo);
        }
    }

    /**
     * Lässt den Anwender festlegen, wohin die ausgewählte Installer-Datei
     * gespeichert werden soll.
     *
     * @param parent übergeordnete Komponente
     * @param updateInfo neue verfügbare Version samt Dateiname
     */
    private static void chooseDownloadLocation(Component parent, UpdateInfo updateInfo) {
        JFileChooser fileChooser =
                new JFileChooser();

        fileChooser.setDialogTitle(I18n.text("Update.save.title"));
        fileChooser.setSelectedFile(new File(updateInfo.fileName()));

        addFileFilter(fileChooser, updateInfo.fileName());

        int result =
                fileChooser.showSaveDialog(parent);

        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }

        Path targetFile =
                fileChooser.getSelectedFile().toPath();

        if (Files.exists(targetFile)) {
            int overwriteResult = JOptionPane.showConfirmDialog(
                    parent,
                    I18n.text("File.overwrite.simple"),
                    I18n.text("File.overwrite.title"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE
            );

            if (overwriteResult != JOptionPane.YES_OPTION) {
                return;
            }
        }

        downloadUpdate(parent, updateInfo, targetFile);
    }

    /**
     * Setzt den zum Dateinamen passenden Installer-Filter im Dateidialog.
     *
     * @param fileChooser Dateiauswahl
     * @param fileName Dateiname des Installers
     */
    private static void addFileFilter(JFileChooser fileChooser, String fileName) {
        String lowerName =
                fileName.toLowerCase();

        if (lowerName.endsWith(".exe")) {
            fileChooser.setFileFilter(
                    new FileNameExtensionFilter(I18n.text("Update.filter.windowsExe"), "exe")
            );
        } else if (lowerName.endsWith(".msi")) {
            fileChooser.setFileFilter(
                    new FileNameExtensionFilter(I18n.text("Update.filter.windowsMsi"), "msi")
            );
        } else if (lowerName.endsWith(".deb")) {
            fileChooser.setFileFilter(
                    new FileNameExtensionFilter(I18n.text("Update.filter.debian"), "deb")
            );
        } else if (lowerName.endsWith(".dmg")) {
            fileChooser.setFileFilter(
                    new FileNameExtensionFilter(I18n.text("Update.filter.macos"), "dmg")
            );
        }
    }

    /**
     * Lädt die neue Installer-Datei aus dem Download-Repository und schreibt
     * sie unter dem gewählten Namen in einen lokalen Pfad.
     *
     * <p>Der Download blockiert die Oberfläche nicht. Während des Ladens wird
     * ein modaler Fortschrittsdialog angezeigt. Der Nutzer kann den Download
     * über einen Abbrechen-Button stoppen. Wird der Downloaddialog über das
     * Fenster-X geschlossen, gilt dies ebenfalls als beabsichtigter Abbruch und
     * wird nach einer Rückfrage behandelt.</p>
     *
     * @param parent übergeordnete Komponente
     * @param updateInfo neue verfügbare Version samt Dateiname
     * @param targetFile lokaler Zielpfad
     */
    private static void downloadUpdate(Component parent, UpdateInfo updateInfo, Path targetFile) {
        URI downloadUri =
                URI.create(BASE_URL).resolve(
                        URLEncoder.encode(updateInfo.fileName(), StandardCharsets.UTF_8).replace("+", "%20"));

        HttpRequest request =
                HttpRequest.newBuilder()
                        .uri(downloadUri)
                        .timeout(Duration.ofMinutes(30))
                        .header("User-Agent", "melvavo/" + getCurrentVersion())
                        .GET()
                        .build();

        Window owner =
                parent instanceof Window window
                        ? window
                        : SwingUtilities.getWindowAncestor(parent);

        JDialog progressDialog =
                new JDialog(owner, I18n.text("Update.download.title"), Dialog.ModalityType.APPLICATION_MODAL);

        JLabel statusLabel =
                new JLabel(I18n.text("Update.download.preparing"));

        JProgressBar progressBar =
                new JProgressBar(0, 100);

        progressBar.setStringPainted(true);
        progressBar.setIndeterminate(true);

        JButton cancelButton =
                new JButton(I18n.text("Common.cancel"));

        JPanel contentPanel =
                new JPanel(new BorderLayout(10, 10));

        contentPanel.setBorder(
                BorderFactory.createEmptyBorder(15, 15, 15, 15)
        );

        contentPanel.add(statusLabel, BorderLayout.NORTH);
        contentPanel.add(progressBar, BorderLayout.CENTER);

        JPanel buttonPanel =
                new JPanel(new FlowLayout(FlowLayout.RIGHT));

        buttonPanel.add(cancelButton);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        progressDialog.setContentPane(contentPanel);
        // Das Fenster-X wird bewusst auf denselben Abbruchpfad gelegt wie der
        // Abbrechen-Button. Dadurch gibt es keinen zweiten Nutzerpfad.
        progressDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        progressDialog.setSize(460, 145);
        progressDialog.setResizable(false);
        progressDialog.setLocationRelativeTo(parent);

        var worker = new SwingWorker<Path, Integer>() {
            // Der gerade gelesene HTTP-Stream, damit ein Abbruch ihn schließen kann.
            private volatile InputStream activeStream;
            private volatile long downloadedBytes;
            private volatile long totalBytes = -1L;

            @Override
            protected Path doInBackground() throws Exception {
                HttpResponse<InputStream> response =
                        HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());

                if (response.statusCode() < 200 || response.statusCode() >= 300) {
                    // Der Bodystream muss auch im Fehlerfall geschlossen werden.
                    InputStream errorBody = response.body();
                    if (errorBody != null) {
                        errorBody.close();
                    }

                    throw new IllegalStateException(
                            I18n.text("Update.download.httpError", response.statusCode())
                    );
                }

                totalBytes = response.headers()
                        .firstValueAsLong("Content-Length")
                        .orElse(-1L);

                activeStream = response.body();
                try {
                    AtomicDownload.copy(activeStream, targetFile, totalBytes, this::isCancelled, bytes -> {
                        downloadedBytes = bytes;
                        if (totalBytes > 0) {
                            setProgress((int) Math.min(100, bytes * 100 / totalBytes));
                        }
                    });
                } finally {
                    activeStream = null;
                }

                return targetFile;
            }

            @Override
            protected void done() {
                progressDialog.dispose();

                if (isCancelled()) {
                    return;
                }

                try {
                    Path downloadedFile = get();
                    showDownloadFinishedDialog(parent, downloadedFile, updateInfo);
                } catch (Exception exception) {
                    // Der Nutzer bekommt beim Installerdownload eine klare
                    // Fehlermeldung statt eines stillen Abbruchs.
                    JOptionPane.showMessageDialog(
                            parent,
                            I18n.text("Update.download.error", getRootCauseMessage(exception)),
                            I18n.text("Update.download.error.title"),
                            JOptionPane.ERROR_MESSAGE
                    );
                }
            }
        };

        worker.addPropertyChangeListener(event -> {
            if (!"progress".equals(event.getPropertyName())) {
                return;
            }

            int progress = (Integer) event.getNewValue();
            progressBar.setIndeterminate(false);
            progressBar.setValue(progress);
            statusLabel.setText(
                    worker.totalBytes > 0
                            ? I18n.text("Update.download.progressTotal",
                            formatFileSize(worker.downloadedBytes),
                            formatFileSize(worker.totalBytes))
                            : I18n.text("Update.download.progress", formatFileSize(worker.downloadedBytes))
            );
        });

        cancelButton.addActionListener(event -> {
            int result = JOptionPane.showConfirmDialog(
                    progressDialog,
                    I18n.text("Update.cancel.message"),
                    I18n.text("Update.cancel.title"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
            );

            if (result != JOptionPane.YES_OPTION) {
                return;
            }

            cancelButton.setEnabled(false);
            // 1) Swing-Worker als abgebrochen markieren und blockierende
            // Java-Warteoperationen unterbrechen.
            worker.cancel(true);

            // 2) Den HTTP-Stream zusätzlich schließen, damit ein blockierendes
            // Lesen mit einer IOException endet. Das Schließen geschieht
            // außerhalb des Swing Event Dispatch Threads, damit die GUI reagiert.
            CompletableFuture.runAsync(() -> {
                InputStream stream = worker.activeStream;
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                        // Ein Fehler beim erzwungenen Schließen wird ignoriert.
                    }
                }
            });
        });

        // Das Fenster-X löst denselben Abbruchpfad aus wie der Abbrechen-Button.
        progressDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                cancelButton.doClick();
            }
        });

        worker.execute();
        progressDialog.setVisible(true);
    }

    /**
     * Informiert den Nutzer nach erfolgreichem Download. Ein Klick auf Ja öffnet
     * den Installer über das Standardprogramm des Betriebssystems.
     *
     * @param parent übergeordnete Komponente
     * @param downloadedFile gespeicherter Installer
     * @param updateInfo neue verfügbare Version samt Dateiname
     */
    private static void showDownloadFinishedDialog(Component parent, Path downloadedFile, UpdateInfo updateInfo) {
        String message = I18n.text("Update.finished.message",
                        updateInfo.version(),
                        downloadedFile.toAbsolutePath()
                );

        int result = JOptionPane.showConfirmDialog(
                parent,
                message,
                I18n.text("Update.finished.title"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE
        );

        if (result != JOptionPane.YES_OPTION) {
            return;
        }

        openInstaller(parent, downloadedFile);
    }

    /**
     * Öffnet den heruntergeladenen Installer über die Desktop-API des
     * aktuellen Betriebssystems.
     *
     * @param parent übergeordnete Komponente
     * @param downloadedFile gespeicherter Installer
     */
    private static void openInstaller(Component parent, Path downloadedFile) {
        try {
            if (!Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {

                throw new UnsupportedOperationException(I18n.text("File.openUnsupported"));
            }

            Desktop.getDesktop().open(downloadedFile.toFile());
        } catch (Exception exception) {
            JOptionPane.showMessageDialog(
                    parent,
                    I18n.text("Update.installer.openError", downloadedFile.toAbsolutePath(),
                            exception.getMessage()),
                    I18n.text("Update.installer.openTitle"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Vergleicht zwei Versionsnummern inklusive SemVer-Vorlaufversionen.
     *
     * @param firstVersion erste Version
     * @param secondVersion Vergleichsversion
     * @return negativ, wenn firstVersion älter ist; 0 bei gleicher Version; positiv,
     * wenn firstVersion neuer ist
     */
    static int compareVersions(String firstVersion, String secondVersion) {
        if ("development".equalsIgnoreCase(secondVersion)) {
            // Im Entwicklungsbetrieb gibt es keine reproduzierbare Bezugsversion.
            // Deshalb wird kein Update erzwungen oder vorgeschlagen.
            return 0;
        }

        String[] firstParts =
                versionParts(firstVersion);

        String[] secondParts =
                versionParts(secondVersion);

        // Zunächst zählt der numerische Versionskern. Die Teile werden als Zahlen
        // verglichen, damit z. B. 2.10.1 nicht älter wirkt als 2.9.0.
        String[] firstNumbers =
                firstParts[0].split("\\.");

        String[] secondNumbers =
                secondParts[0].split("\\.");

        int numberLength =
                Math.max(firstNumbers.length, secondNumbers.length);

        for (int index = 0; index < numberLength; index++) {
            String firstNumber =
                    index < firstNumbers.length ? firstNumbers[index] : "0";

            String secondNumber =
                    index < secondNumbers.length ? secondNumbers[index] : "0";

            int comparison = numericVersionPart(firstNumber)
                    .compareTo(numericVersionPart(secondNumber));

            if (comparison != 0) {
                return comparison;
            }
        }

        // Gleicher Versionskern mit Vorlaufversion gilt als älter.
        if (firstParts.length == 1 || secondParts.length == 1) {
            return Integer.compare(secondParts.length, firstParts.length);
        }

        String[] firstPrerelease =
                firstParts[1].split("\\.");

        String[] secondPrerelease =
                secondParts[1].split("\\.");

        int count =
                Math.min(firstPrerelease.length, secondPrerelease.length);

        for (int index = 0; index < count; index++) {
            boolean firstIsNumeric =
                    firstPrerelease[index].matches("[0-9]+");

            boolean secondIsNumeric =
                    secondPrerelease[index].matches("[0-9]+");

            int comparison;

            if (firstIsNumeric && secondIsNumeric) {
                comparison = new BigInteger(firstPrerelease[index])
                        .compareTo(new BigInteger(secondPrerelease[index]));
            } else if (firstIsNumeric != secondIsNumeric) {
                // Laut SemVer haben numerische Bezeichner eine geringere Priorität.
                comparison = firstIsNumeric ? -1 : 1;
            } else {
                comparison = firstPrerelease[index].compareTo(secondPrerelease[index]);
            }

            if (comparison != 0) {
                return comparison;
            }
        }

        return Integer.compare(firstPrerelease.length, secondPrerelease.length);
    }

    /**
     * Zerlegt eine Versionsnummer in numerischen Kern und optionale Vorlaufversion.
     *
     * @param version zu zerlegende Version
     * @return [Versionskern, optional Vorlauf]
     */
    private static String[] versionParts(String version) {
        String text =
                version == null ? "" : version.trim();

        if (text.startsWith("v")) {
            text =
                    text.substring(1);
        }

        // Buildmetadaten (+...) werden für die Prioritätsbestimmung ignoriert.
        text =
                text.split("\\+", 2)[0];

        return text.split("-", 2);
    }

    /**
     * Wandelt einen Versionsbestandteil ohne lokale Ganzzahllimits in einen
     * numerischen Wert um. Nicht numerische Bestandteile zählen als 0.
     *
     * @param part numerischer Bestandteil
     * @return numerischer Wert
     */
    private static BigInteger numericVersionPart(String part) {
        return part.matches("[0-9]+") ? new BigInteger(part) : BigInteger.ZERO;
    }

    /**
     * Formatiert Dateigrößen für die Statusanzeige beim Download.
     *
     * @param bytes Anzahl Bytes
     * @return lesbare Größenangabe
     */
    private static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " Byte";
        }

        double kilobytes =
                bytes / 1024.0;

        if (kilobytes < 1024) {
            return String.format("%.1f KB", kilobytes);
        }

        double megabytes =
                kilobytes / 1024.0;

        return String.format("%.1f MB", megabytes);
    }

    /**
     * Gibt möglichst die technische Ursache einer asynchronen Ausnahme aus.
     *
     * <p>Ohne diese Methode erscheinen bei fehlerhafter Versionsdatei nur
     * Wrapper-Namen wie CompletionException.</p>
     *
     * @param throwable auslösende Ausnahme
     * @return verständliche Ursache
     */
    private static String getRootCauseMessage(Throwable throwable) {
        Throwable current =
                throwable;

        while (current.getCause() != null) {
            current =
                    current.getCause();
        }

        String message =
                current.getMessage();

        return message == null || message.isBlank()
                ? current.getClass().getSimpleName()
                : message;
    }
}
