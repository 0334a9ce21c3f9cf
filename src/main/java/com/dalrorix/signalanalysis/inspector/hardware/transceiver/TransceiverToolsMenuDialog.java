/*
 * Keeps one non-modal dialog, owned by the registry's main frame, that hosts a TransceiverPanel;
 * open creates it on first use and afterwards only shows and focuses it again.
 */
package com.dalrorix.signalanalysis.inspector.hardware.transceiver;

import com.dalrorix.signalanalysis.Registry;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

public class TransceiverToolsMenuDialog extends JDialog {

    private TransceiverPanel panel;
    /**
     * Stays set after the window is disposed, so later open calls reuse this dialog and its panel.
     */
    private static TransceiverToolsMenuDialog instance;

    public static void open() {
        if (instance == null) {
            instance = new TransceiverToolsMenuDialog(Registry.getInstance().getMainFrame(), false);
        }
        instance.setVisible(true);
        instance.requestFocus();
    }

    private TransceiverToolsMenuDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initDialog();
    }

    private void initDialog() {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("Transceiver configuration");
        this.panel = new TransceiverPanel();
        add(panel);
        // Closing the window calls the panel's close, which stops its measurement and update
        // threads before the dialog is disposed.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               panel.close();
               super.windowClosing(e);
            }
        });
        pack();
    }

}
