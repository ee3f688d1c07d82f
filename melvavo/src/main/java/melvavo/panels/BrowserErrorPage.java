/*
 * Shows an error card with a title, a status line with the error code and URL, and three buttons.
 * Retry first switches the card to the loading state, which disables Retry, and only then runs the
 * callback. The external and diagnostics buttons just run the callbacks passed in. Vertical glue
 * above and below centers the block on the card.
 */
package melvavo.panels;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.cef.handler.CefLoadHandler.ErrorCode;

import melvavo.utils.I18n;

/**
 * Karte, die statt der Seite erscheint, wenn die Hauptseite nicht geladen werden konnte.
 */
class BrowserErrorPage extends JPanel {

    private final JLabel status;
    private final JButton retryButton;

    BrowserErrorPage(ErrorCode errorCode, String url, Runnable retry, Runnable openExternal, Runnable openDiagnostics) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setFocusable(true);
        JLabel title = new JLabel(I18n.text("Browser.networkError.title"), SwingConstants.CENTER);
        // Title is 1.4 times the default label size, for example 12 pt becomes 16.8 pt.
        title.setFont(title.getFont().deriveFont(title.getFont().getSize2D() * 1.4f));
        status = new JLabel(I18n.text("Browser.networkError.message", errorCode, url), SwingConstants.CENTER);
        retryButton = new JButton(I18n.text("Browser.retry.button"));
        // setLoading runs before retry, so the button is already disabled and cannot start a
        // second load. Nothing in this class enables it again.
        retryButton.addActionListener(e -> {
            setLoading();
            retry.run();
        });
        JButton externalButton = new JButton(I18n.text("Browser.openExternal.button"));
        externalButton.addActionListener(e -> openExternal.run());
        JButton diagnosticsButton = new JButton(I18n.text("Browser.diagnostics.button"));
        diagnosticsButton.addActionListener(e -> openDiagnostics.run());
        JPanel buttons = new JPanel(new FlowLayout());
        buttons.add(retryButton);
        buttons.add(externalButton);
        buttons.add(diagnosticsButton);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);
        status.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttons.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Glue at both ends splits the free height evenly, which keeps the content in the vertical
        // middle.
        add(Box.createVerticalGlue());
        add(title);
        add(Box.createVerticalStrut(12));
        add(status);
        add(Box.createVerticalStrut(18));
        add(buttons);
        add(Box.createVerticalGlue());
    }

    /** Zeigt an, dass die Seite erneut geladen wird; bis zum Ergebnis ist kein neuer Versuch möglich. */
    void setLoading() {
        status.setText(I18n.text("Browser.loading"));
        retryButton.setEnabled(false);
    }
}
