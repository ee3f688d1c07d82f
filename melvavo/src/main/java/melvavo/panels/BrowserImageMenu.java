/*
 * Hooks a context-menu handler into the CefClient. For images with a non-empty source URL it adds
 * a separator and a save item. Choosing that item starts a browser download of the source URL.
 * close removes the handler from the client again.
 */
package melvavo.panels;

import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.callback.CefMenuModel.MenuId;
import org.cef.handler.CefContextMenuHandlerAdapter;

import melvavo.utils.I18n;

/**
 * Ergänzt das Kontextmenü von Bildern um "Bild speichern"; der Download läuft über den
 * Download-Handler des Panels mit seinem Speichern-Dialog.
 */
class BrowserImageMenu {

    /**
     * The first ID of the range Chromium keeps for application commands, so it does not clash with
     * built-in menu entries.
     */
    private static final int SAVE_IMAGE = MenuId.MENU_ID_USER_FIRST;

    private final CefClient client;

    BrowserImageMenu(PanJcefBrowser panel, CefClient client) {
        this.client = client;
        client.addContextMenuHandler(new CefContextMenuHandlerAdapter() {
            @Override
            public void onBeforeContextMenu(CefBrowser browser, CefFrame frame, CefContextMenuParams params, CefMenuModel model) {
                if (params.hasImageContents() && params.getSourceUrl() != null && !params.getSourceUrl().isEmpty()) {
                    model.addSeparator();
                    model.addItem(SAVE_IMAGE, I18n.text("Browser.image.save"));
                }
            }

            @Override
            public boolean onContextMenuCommand(CefBrowser browser, CefFrame frame, CefContextMenuParams params, int commandId, int eventFlags) {
                if (commandId != SAVE_IMAGE) {
                    // Returning false lets Chromium carry out its own commands as usual.
                    return false;
                }
                browser.startDownload(params.getSourceUrl());
                return true;
            }
        });
    }

    void close() {
        client.removeContextMenuHandler();
    }
}
