package com.dalrorix.signalanalysis;

import java.awt.Frame;

/**
 * The program's registry of shared objects, such as its main window.
 */
public class Registry {

    private static final Registry instance = new Registry();

    private Frame mainFrame;

    private Registry() {
    }

    public static Registry getInstance() {
        return instance;
    }

    public Frame getMainFrame() {
        return mainFrame;
    }

    /**
     * Set by the start once the main window exists, before any plug-in starts.
     */
    public void setMainFrame(Frame mainFrame) {
        this.mainFrame = mainFrame;
    }
}
