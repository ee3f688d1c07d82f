package melvavo.panels;

import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import org.cef.handler.CefKeyboardHandler.CefKeyEvent.EventType;

/**
 * F11 schaltet den Vollbildmodus um, Escape beendet ihn, solange das Fenster im Vollbild ist.
 */
final class FullscreenKeys {

    /**
     * Fordert beim Drücken der Taste den neuen Zustand an. Gibt true zurück, wenn das Ereignis
     * verbraucht ist; auch Loslassen und Zeichenereignisse der Taste werden dann verbraucht.
     */
    boolean handle(EventType type, int windowsKeyCode, boolean hostFullscreen, Consumer<Boolean> request) {
        boolean toggle = windowsKeyCode == KeyEvent.VK_F11;
        boolean exit = windowsKeyCode == KeyEvent.VK_ESCAPE && hostFullscreen;
        if (!toggle && !exit) {
            return false;
        }
        if (type == EventType.KEYEVENT_RAWKEYDOWN || type == EventType.KEYEVENT_KEYDOWN) {
            request.accept(toggle ? !hostFullscreen : false);
        }
        return true;
    }
}
