/*
 * OSGi bundle activator that adds a Transceiver menu to the application's main window when the
 * bundle starts and removes it when the bundle stops. The menu's one item opens the transceiver
 * configuration dialog. Both methods reach the window through the Registry singleton, and stop
 * relies on the menu field set by start.
 */
package com.dalrorix.hardware.transceiver;

import com.dalrorix.signalanalysis.Registry;
import com.dalrorix.signalanalysis.inspector.hardware.transceiver.TransceiverToolsMenuDialog;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Transceiver bundle activator
 */

public class TransceiverActivator implements BundleActivator {

    private JMenu menu;

    @Override
    public void start(BundleContext context) {
        // Assumes the registered main frame is a JFrame that already has a menu bar; the cast and
        // getJMenuBar would fail otherwise.
        JFrame mainFrame = (JFrame) Registry.getInstance().getMainFrame();
        menu = new JMenu("Transceiver");
        JMenuItem item = new JMenuItem("Transceiver Configuration...");

        menu.add(item);
        item.addActionListener(e -> TransceiverToolsMenuDialog.open());
        mainFrame.getJMenuBar().add(menu);
    }

    /**
     * Takes the menu out of the menu bar again, so a restarted bundle adds it only once.
     */
    @Override
    public void stop(BundleContext context) {
        JMenuBar menuBar = ((JFrame) Registry.getInstance().getMainFrame()).getJMenuBar();
        menuBar.remove(menu);
        // Swing does not redraw the bar after a removal by itself, so the layout is revalidated
        // and repainted.
        menuBar.revalidate();
        menuBar.repaint();
    }
}
