package com.dalrorix.signalanalysis;

import com.dalrorix.hardware.transceiver.TransceiverActivator;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.apache.felix.framework.Felix;
import org.apache.felix.framework.util.FelixConstants;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts the program: the main window, then the plug-ins in an embedded OSGi framework.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JFrame mainFrame = new JFrame("Signal analysis");
            mainFrame.setJMenuBar(new JMenuBar());
            mainFrame.setSize(800, 600);
            Registry.getInstance().setMainFrame(mainFrame);
        });
        Path cache = Files.createTempDirectory("felix-cache");
        Framework framework = startFramework(cache);
        SwingUtilities.invokeLater(() -> {
            JFrame mainFrame = (JFrame) Registry.getInstance().getMainFrame();
            mainFrame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    // Stopping the framework stops every plug-in before the program ends.
                    try {
                        framework.stop();
                        framework.waitForStop(10000);
                        try (Stream<Path> files = Files.walk(cache)) {
                            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    System.exit(0);
                }
            });
            mainFrame.setVisible(true);
        });
    }

    /**
     * Starts Felix with the plug-ins' activators run by its system bundle and its cache in the
     * given folder. The main frame must be in the Registry before this is called.
     */
    public static Framework startFramework(Path cache) throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put(FelixConstants.SYSTEMBUNDLE_ACTIVATORS_PROP, List.of(new TransceiverActivator()));
        config.put(Constants.FRAMEWORK_STORAGE, cache.toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new Felix(config);
        framework.start();
        return framework;
    }
}
