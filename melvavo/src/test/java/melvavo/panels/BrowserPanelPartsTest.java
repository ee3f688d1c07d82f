/*
 * Checks three browser-panel helpers in isolation. Load errors are filtered to real main-frame
 * failures and appended to a log. The error card's retry button fires its callback once and then
 * disables itself. The fullscreen key handler toggles on F11 and lets Escape act only while
 * fullscreen is on.
 */
package melvavo.panels;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;

import org.cef.handler.CefKeyboardHandler.CefKeyEvent.EventType;
import org.cef.handler.CefLoadHandler.ErrorCode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvavo.utils.BrowserNetworkDiagnostics;
import melvavo.utils.I18n;

class BrowserPanelPartsTest {
    @TempDir Path dir;

    /**
     * A load error is reported only for the main frame, and never for ERR_ABORTED or ERR_NONE.
     */
    @Test void onlyRealMainFrameErrorsAreReportedAndRecorded() throws Exception {
        assertTrue(BrowserNetworkDiagnostics.shouldReport(true, ErrorCode.ERR_CONNECTION_REFUSED));
        assertFalse(BrowserNetworkDiagnostics.shouldReport(false, ErrorCode.ERR_CONNECTION_REFUSED));
        assertFalse(BrowserNetworkDiagnostics.shouldReport(true, ErrorCode.ERR_ABORTED));
        assertFalse(BrowserNetworkDiagnostics.shouldReport(true, ErrorCode.ERR_NONE));
        // The logs directory does not exist in the fresh temp dir, so record must create it before
        // it can write.
        Path log = dir.resolve("logs/browser-network-errors.log");
        BrowserNetworkDiagnostics.record(log, ErrorCode.ERR_CONNECTION_REFUSED, "http://127.0.0.1:8000/acidfit/");
        // Each recorded entry holds the error code name followed by a space and the URL.
        assertTrue(Files.readString(log).contains("ERR_CONNECTION_REFUSED http://127.0.0.1:8000/acidfit/"));
    }

    @Test void errorCardRetryReloadsOnceAndShowsLoading() {
        AtomicInteger retries = new AtomicInteger();
        // The other two callbacks fail the test if called, so the retry click must trigger only
        // the retry action.
        BrowserErrorPage page = new BrowserErrorPage(ErrorCode.ERR_CONNECTION_REFUSED, "http://127.0.0.1:8000/acidfit/",
                retries::incrementAndGet, () -> fail("extern"), () -> fail("diagnose"));
        // The button is found by its localized label, so this relies on I18n.text returning the
        // same string the page used.
        JButton retry = buttons(page).stream().filter(b -> b.getText().equals(I18n.text("Browser.retry.button"))).findFirst().orElseThrow();
        retry.doClick();
        assertEquals(1, retries.get());
        // The disabled button stops a second click from starting another reload.
        assertFalse(retry.isEnabled());
    }

    @Test void f11TogglesAndEscapeOnlyLeavesFullscreen() {
        FullscreenKeys keys = new FullscreenKeys();
        List<Boolean> requests = new ArrayList<>();
        // 122 and 27 are the Windows virtual key codes for F11 and Escape. The F11 keydown is
        // consumed and requests fullscreen (true).
        assertTrue(keys.handle(EventType.KEYEVENT_RAWKEYDOWN, 122, false, requests::add));
        // The matching keyup is also consumed but adds no request, since the final list holds only
        // two entries.
        assertTrue(keys.handle(EventType.KEYEVENT_KEYUP, 122, false, requests::add));
        // With the flag false, Escape is not consumed and requests nothing.
        assertFalse(keys.handle(EventType.KEYEVENT_RAWKEYDOWN, 27, false, requests::add));
        assertTrue(keys.handle(EventType.KEYEVENT_RAWKEYDOWN, 27, true, requests::add));
        assertEquals(List.of(true, false), requests);
    }

    /**
     * Depth-first search through nested containers, collecting every JButton.
     */
    private static List<JButton> buttons(Container container) {
        List<JButton> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (child instanceof JButton button) found.add(button);
            else if (child instanceof Container inner) found.addAll(buttons(inner));
        }
        return found;
    }
}
