/*
 * Drives the transceiver plug-in through its panel, step by step, in one shared Felix instance.
 * Setup registers a bare main frame and starts the framework; the ordered tests then open the
 * dialog from the menu, wait for the search, connect and check the plotted carrier, push settings,
 * toggle peak hold, race Disconnect against Connect, disconnect and make the search fail. The
 * static fields carry state from test to test, so each test expects the connection state the
 * previous ones left. The panel works off the event thread, so checks poll through await, and
 * components are found by a breadth-first walk of the component tree.
 */
package com.dalrorix.signalanalysis.inspector.hardware.transceiver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalrorix.hardware.transceiver.Transceiver;
import com.dalrorix.signalanalysis.Main;
import com.dalrorix.signalanalysis.Registry;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.data.xy.DefaultXYDataset;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

/**
 * Follows the panel jobs in order, from the start in Felix to Disconnect, against the libuhd
 * stand-in. Needs a display (xvfb-run).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransceiverPanelTest {

    /** TransceiverSettings' default center frequency */
    private static final double CENTER_HZ = 10e6;

    /**
     * Shared across tests; panel stays null until the first test sets it, so a later test run
     * alone fails inside status().
     */
    private static Framework framework;
    private static JFrame mainFrame;
    private static TransceiverPanel panel;

    @BeforeAll
    static void start(@TempDir Path cache) throws Exception {
        // The frame must be in the Registry before Felix starts, and its empty menu bar lets the
        // plug-in's menu become menu 0.
        mainFrame = new JFrame();
        mainFrame.setJMenuBar(new JMenuBar());
        Registry.getInstance().setMainFrame(mainFrame);
        framework = Main.startFramework(cache);
    }

    @AfterAll
    static void stop() throws Exception {
        // Waits at most 10 s for every plug-in to stop; JUnit deletes the temporary cache folder.
        framework.stop();
        framework.waitForStop(10000);
    }

    @Test
    @Order(1)
    void menuItemOpensTheSameDialogEachTime() throws Exception {
        JMenu menu = mainFrame.getJMenuBar().getMenu(0);
        assertEquals("Transceiver", menu.getText());
        // The test relies on the dialog being shown by the time invokeAndWait returns, since
        // openDialog looks right after.
        SwingUtilities.invokeAndWait(menu.getItem(0)::doClick);
        TransceiverToolsMenuDialog dialog = openDialog();
        assertEquals("Transceiver configuration", dialog.getTitle());
        // An always-true match returns the first TransceiverPanel in breadth-first order.
        panel = find(dialog, TransceiverPanel.class, c -> true);

        // A close sent as a window event, as the title bar would; reopening must then give back
        // the very same dialog and panel objects.
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        SwingUtilities.invokeAndWait(menu.getItem(0)::doClick);
        assertSame(dialog, openDialog());
        assertSame(panel, find(dialog, TransceiverPanel.class, c -> true));
    }

    @Test
    @Order(2)
    void detectsTheStandInsDevices() {
        // The count in the status must equal the two addresses configured for the run; any text
        // may come before it.
        await(() -> status().getText().endsWith("Found 2 Transceiver device(s)."));
        assertEquals(2, find(panel, JComboBox.class, c -> true).getItemCount());
    }

    @Test
    @Order(3)
    void connectsAndPlotsTheCarrierAtItsOffset() throws Exception {
        // Any number of dots may follow "Connecting" before " Connected".
        click("Connect");
        await(() -> status().getText().matches("Connecting\\.* Connected"));
        DefaultXYDataset plot = plotDataSet();
        // The "fft" series appears only once the first measurement is plotted, some time after
        // Connect.
        await(() -> plot.indexOf("fft") >= 0);
        int series = plot.indexOf("fft");
        // Index of the highest point; on equal values the first one is kept.
        int peak = 0;
        for (int k = 0; k < plot.getItemCount(series); k++) {
            if (plot.getYValue(series, k) > plot.getYValue(series, peak)) {
                peak = k;
            }
        }
        double tone = Double.parseDouble(System.getenv("UHD_STUB_TONE_HZ"));
        // 2 MHz over 1024 points gives 1953.125 Hz per point, used as the tolerance.
        double binWidth = 2e6 / 1024;
        assertEquals(1024, plot.getItemCount(series));
        // X values are offsets from the center frequency: with a tone of 10.25 MHz the peak must
        // lie within 1953.125 Hz of 250 kHz.
        assertEquals(tone - CENTER_HZ, plot.getXValue(series, peak), binWidth);
    }

    @Test
    @Order(4)
    void settingsArePushedAndTheAppliedValueIsReported() throws Exception {
        enter("rxCenterFrequency", "10.1e6");
        // The applied value is reported in Double.toString form, so 10.1e6 shows as 1.01E7.
        await(() -> status().getText().equals("'Center Frequency' change successful: 1.01E7"));

        // 700 kHz is no whole fraction of the radio's clock.
        enter("rxBandwidth", "700000");
        await(() -> status().getText().startsWith("Warning: Actual value for 'Bandwidth'"));
        // A warning, unlike a success or an error, is shown in blue.
        assertEquals(Color.BLUE, status().getForeground());
    }

    @Test
    @Order(5)
    void peakHoldAddsAndClearsThePeakTrace() throws Exception {
        DefaultXYDataset plot = plotDataSet();
        // The first click adds the "Peak" series and the second removes it, each seen only after
        // the next plot update.
        click("Peak hold");
        await(() -> plot.indexOf("Peak") >= 0);
        click("Peak hold");
        await(() -> plot.indexOf("Peak") < 0);
    }

    @Test
    @Order(6)
    void disconnectAndConnectAtOnceLeaveOneLoopOfEach() throws Exception {
        // doClick(0): a plain doClick holds the button down for 68 ms.
        SwingUtilities.invokeAndWait(() -> {
            // Both clicks run in one event-thread task, back to back, so Connect comes before the
            // work started by Disconnect can end.
            find(panel, AbstractButton.class, b -> b.getText().equals("Disconnect")).doClick(0);
            find(panel, AbstractButton.class, b -> b.getText().equals("Connect")).doClick(0);
        });
        await(() -> status().getText().matches("Connecting\\.* Connected"));
        // Gives a second loop time to start, so a duplicate would be counted.
        Thread.sleep(500);
        assertEquals(1, runningLoops("MeasurementThread"));
        assertEquals(1, runningLoops("UpdateThread"));
    }

    @Test
    @Order(7)
    void disconnectClosesTheStream() throws Exception {
        click("Disconnect");
        await(() -> status().getText().equals("Disconnected"));
        // Streaming ends off the event thread, so it is polled rather than checked at once.
        await(() -> !Transceiver.getInstance().isStreaming());
        assertTrue(find(panel, AbstractButton.class, b -> b.getText().equals("Connect")).isEnabled());
    }

    /** The C library's setenv, so that the stand-in sees another device list */
    private interface C extends Library {
        /**
         * Changes the process environment that native code reads; System.getenv keeps the copy
         * taken at start-up, which is why the old value can be restored from it.
         */
        int setenv(String name, String value, int overwrite);
    }

    @Test
    @Order(8)
    void aFailingSearchEndsWithAnError() throws Exception {
        C c = Native.load("c", C.class);
        // Not key=value pairs, so the stand-in's search fails.
        c.setenv("UHD_STUB_DEVICES", "b200", 1);
        try {
            click("Detect devices");
            await(() -> status().getText().equals("Error: No Transceiver devices found"));
            AbstractButton search = find(panel, AbstractButton.class, b -> b.getText().equals("Detect devices"));
            // The search button is enabled again only after the failed search ends, so this is
            // polled too.
            await(search::isEnabled);
        } finally {
            // Restored even on failure, so anything run later in this JVM sees the original list.
            c.setenv("UHD_STUB_DEVICES", System.getenv("UHD_STUB_DEVICES"), 1);
        }
    }

    private static long runningLoops(String loop) {
        // Counts threads, not frames: a thread whose stack runs a class ending in "$" plus the
        // loop name counts once.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().endsWith("$" + loop) && f.getMethodName().equals("run"))).count();
    }

    private static TransceiverToolsMenuDialog openDialog() {
        List<Window> dialogs = Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof TransceiverToolsMenuDialog && w.isShowing()).toList();
        // Fails unless exactly one such dialog is showing.
        assertEquals(1, dialogs.size());
        return (TransceiverToolsMenuDialog) dialogs.get(0);
    }

    private static JLabel status() {
        // Only the panel's direct children are searched; the status is the first JLabel among
        // them.
        return (JLabel) Arrays.stream(panel.getComponents()).filter(JLabel.class::isInstance).findFirst().orElseThrow();
    }

    private static DefaultXYDataset plotDataSet() throws ReflectiveOperationException {
        // Reads the private dataset by name, so renaming that field breaks these tests.
        Field field = TransceiverPanel.class.getDeclaredField("plotDataSet");
        field.setAccessible(true);
        return (DefaultXYDataset) field.get(panel);
    }

    private static void click(String text) throws Exception {
        AbstractButton button = find(panel, AbstractButton.class, b -> b.getText().equals(text));
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static void enter(String property, String text) throws Exception {
        JTextField field = find(panel, JTextField.class, f -> property.equals(f.getName()));
        SwingUtilities.invokeAndWait(() -> {
            field.setText(text);
            // Fires the field's action listeners as pressing Enter would.
            field.postActionEvent();
        });
    }

    private interface Match<T> {
        boolean test(T component);
    }

    /**
     * Breadth-first over the descendants of root, never root itself; returns the first match in
     * that order.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Match<T> match) {
        List<Container> open = new ArrayList<>(List.of(root));
        while (!open.isEmpty()) {
            for (Component c : open.remove(0).getComponents()) {
                if (type.isInstance(c) && match.test(type.cast(c))) {
                    return type.cast(c);
                }
                if (c instanceof Container) {
                    open.add((Container) c);
                }
            }
        }
        throw new AssertionError("no matching " + type.getSimpleName());
    }

    private static void await(BooleanSupplier condition) {
        // Polls every 100 ms for up to 10 s; the timeout message carries the status text to show
        // where the panel stopped.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; status: " + status().getText());
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
