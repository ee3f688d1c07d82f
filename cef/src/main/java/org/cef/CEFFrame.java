/*
 * Builds a Swing window that hosts one embedded Chromium browser through JCEF and ties the
 * window's lifecycle to the CefApp shutdown states. The constructor configures and starts CefApp,
 * registers an app handler, creates a client and browser, then places the browser's UI component
 * in the frame. Calling exit stores the code and disposes CefApp; the app handler then disposes
 * the frame on SHUTTING_DOWN and ends the JVM on TERMINATED with that code. Window closing runs
 * the close interceptor until exit has been called, after which closing ends the JVM directly.
 */
package org.cef;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.MenuSelectionManager;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefCommandLine;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefAppHandlerAdapter;
import org.cef.handler.CefContextMenuHandlerAdapter;
import org.cef.handler.CefKeyboardHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.dreamkas.utils.DebugUtils;
import ru.dreamkas.utils.concurrent.ThreadUtils;

public class CEFFrame extends JFrame {
    private static final long serialVersionUID = -4013714592937113289L;
    
	private static final Logger log = LoggerFactory.getLogger("lifecycle");
	
	private final CefApp cefApp_;
    private final CefClient client_;
    private final CefBrowser browser_;
    private Integer exitCode;
    private Runnable closeHandler;
    private Component browserUI_;

    public CEFFrame(String startURL) {
    	// Changes the default locale for the whole JVM, before CEF starts.
    	Locale.setDefault(new Locale("ru", "RU"));
    	
    	final boolean linux = OS.isLinux();
    	
    	final CefSettings settings = new CefSettings();
    	settings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_INFO;
        settings.log_file = "logs/jcef.log";
        // Off-screen rendering is enabled only on Linux; the same flag is passed to createBrowser
        // below so the browser matches these settings.
        settings.windowless_rendering_enabled = linux;
        // An alpha of zero gives a transparent background.
        settings.background_color = settings.new ColorType(0, 0, 0, 0);
        
        if (DebugUtils.hasDebugFlag()) {
        	// Remote debugging is opened only when the debug flag is present.
        	settings.remote_debugging_port = 9516;
            log.debug("CEF remote_debugging_port = {}", settings.remote_debugging_port);
		}
        
        // Startup has to run before getInstance creates the app with these settings.
        CefApp.startup(new String[0]);
        cefApp_ = CefApp.getInstance(settings);
        
        
        CefApp.addAppHandler(new CefAppHandlerAdapter(null) {
        	@Override
        	public void onBeforeCommandLineProcessing(String process_type, CefCommandLine command_line) {
        		super.onBeforeCommandLineProcessing(process_type, command_line);
        		
        		// An empty process type means the main browser process, so these switches are
        		// applied only there.
        		if (process_type.isEmpty()) {
        	        command_line.appendSwitch("disable-pinch");
        	        command_line.appendSwitchWithValue("high-dpi-support", "1");
        	        command_line.appendSwitchWithValue("force-device-scale-factor", "1");
        		}
        	}
        	
        	@Override
        	public void stateHasChanged(CefApp.CefAppState state) {
        		// When exit was never called, exitCode is null and TERMINATED ends the JVM with 0.
        		switch (state) {
				case TERMINATED:
					System.exit(exitCode == null ? 0 : exitCode);
					break;
				case SHUTTING_DOWN:
					dispose();
					break;
				default:
					break;
				}
        	}
        });

        client_ = cefApp_.createClient();
        // suppress the browser context menu
        client_.addContextMenuHandler(new CefContextMenuHandlerAdapter() {
			@Override
			public void onBeforeContextMenu(CefBrowser browser, CefFrame frame, CefContextMenuParams params, CefMenuModel model) {
				// Emptying the model leaves nothing to show, so no context menu appears.
				model.clear();
			}
		});
        
        browser_ = client_.createBrowser(startURL, linux, false);
        if (linux) {
        	// The frame rate only matters for off-screen rendering, which is used only on Linux.
        	browser_.setWindowlessFrameRate(120);
        }
        createFrame();
 
    }
    
    public void addKeyboardHandler(CefKeyboardHandler handler) {
        client_.addKeyboardHandler(handler);
    }
    
    private void createFrame() {
        try {
        	// Any failure here, such as a missing icon resource, surfaces from the constructor as
        	// an IllegalStateException.
        	this.setIconImage(ImageIO.read(this.getClass().getResource("/images/icon.png")));
        	browserUI_ = browser_.getUIComponent();
            getContentPane().add(browserUI_, BorderLayout.CENTER);
            // Closing is left to processWindowEvent so the interceptor decides what happens.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            focusManagement();
        } catch (Exception e) {
        	throw new IllegalStateException(e);
        }
    }

    private void focusManagement() {
        browserUI_.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // Swing focus changes are forwarded so the native browser tracks keyboard focus.
                browser_.setFocus(false);
            }

            @Override
            public void focusGained(FocusEvent e) {
            	// Clearing the selected path closes any open Swing menu when the browser takes
            	// focus.
            	MenuSelectionManager.defaultManager().clearSelectedPath();
                
            	browser_.setFocus(true);
            }
        });
    }

    /**
     * Exits the native CefApp main message loop
     */
    public void exit(int code) {
    	// The code is stored before disposing so the TERMINATED handler and processWindowEvent
    	// both see it.
    	exitCode = code;
    	setDefaultCloseOperation(EXIT_ON_CLOSE);
    	cefApp_.dispose();
    }
    
    public void setCloseEventInterceptor(Runnable closeHandler) {
    	this.closeHandler = closeHandler;
    }
    
    @Override
    protected void processWindowEvent(final WindowEvent e) {
    	// Before exit the interceptor runs and the event proceeds normally; after exit a further
    	// close ends the JVM with the stored code.
    	if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			if (exitCode == null) {
				closeHandler.run();
	    		super.processWindowEvent(e);
			} else {
				System.exit(exitCode);
			}
    	} else {
    		super.processWindowEvent(e);
    	}
    }

	public String getVersion() {
		CefApp.CefVersion version = cefApp_.getVersion();
		// A null version from CefApp is passed on as null.
		if (version == null) {
			return null;
		}
		
		return version.toString();
	}

	/**
	 * Opens the first argument as the start URL, or a default URL when there are no arguments, in
	 * a fixed 1024 by 768 window.
	 */
	public static void main(String[] args) {
    	
        String startUrl = "http://www.google.com";
        if (args.length != 0) {
        	startUrl = args[0];
        }
        
        final Dimension size = new Dimension(1024, 768);
        CEFFrame cefFrame = new CEFFrame(startUrl);
        // Closing the window triggers a normal shutdown with code 0.
        cefFrame.setCloseEventInterceptor(() -> cefFrame.exit(0));
        cefFrame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        cefFrame.setPreferredSize(size);
        cefFrame.setSize(size);
        cefFrame.setResizable(false);
        cefFrame.pack();
        cefFrame.setVisible(true);
    }
    
    public static final Thread thread = new Thread(
			() -> {
				while (true) {
					ThreadUtils.sleep(1000);
					System.out.println("!");
				}
			});

}
