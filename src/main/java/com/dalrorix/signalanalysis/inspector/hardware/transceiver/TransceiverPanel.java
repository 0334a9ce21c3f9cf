/*
 * Builds a Swing panel that finds transceiver devices, connects to one and draws a live power
 * spectrum of its received samples. Construction starts a DetectThread, which fills the device
 * combo box from a FindDeviceThread. Connect starts MeasurementThread and UpdateThread together,
 * and Disconnect sets both of their abort flags. MeasurementThread opens the selected device and
 * loops: it reads sample blocks, turns them into dB spectra, optionally averages them and holds
 * peaks, and renders the chart into an image that repaint draws onto fftPanel. UpdateThread polls
 * dirty flags set by listeners on the settings bean and pushes changed values to the transceiver,
 * while every thread reports through the shared status label via setMessage.
 */
package com.dalrorix.signalanalysis.inspector.hardware.transceiver;

import com.dalrorix.hardware.transceiver.Transceiver;
import com.dalrorix.hardware.transceiver.TransceiverException;
import com.dalrorix.hardware.transceiver.TransceiverSettings;
import com.dalrorix.ui.bean.BeanPanelUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultXYDataset;

public class TransceiverPanel extends JPanel {

    private Log log = LogFactory.getLog(TransceiverPanel.class);

    /**
     * Passed as the timeout argument of each getSamples call in the measurement loop.
     */
    private static final int STREAMER_TIMEOUT_S = 5;

    private static final String DETECT_DEVICES = "Detect devices";
    private static final String CONNECT = "Connect";
    private static final String DISCONNECT = "Disconnect";
    private static final String FFT = "fft";
    private static final String AUTOSET_RANGE = "Autoset Range";
    /**
     * Number of samples per block and number of spectrum bins; the fixed 512 offsets in fftJava
     * equal half of this value.
     */
    private static final int FFT_SIZE = 1024;
    private static final String PEAK = "Peak";
    /**
     * Initial slider position; alpha starts at 0.1, which is this position divided by 10.
     */
    private static final int DEFAULT_ALPHA = 1;

    private JPanel fftPanel;
    private JComboBox<String> devicesComboBox;
    private JButton searchButton;
    private JButton autoRangeButton;
    private JButton connectButton;
    private JButton disconnectButton;
    private JLabel status;
    private JCheckBox peakHold;
    private JCheckBox average;
    private JSlider alphaSlider;
    private JTextField alphaTextField;

    private Transceiver transceiver;
    private TransceiverSettings settings;
    /**
     * Latest rendered chart image, written by MeasurementThread and drawn by repaint; it is null
     * until the first block is processed.
     */
    private BufferedImage fftPlot;

    private MeasurementThread measurementThread;
    private UpdateThread updateThread;
    private JFreeChart chart;
    /**
     * Holds the "fft" series and, while peak hold is on, the "Peak" series; addSeries with an
     * existing key replaces that series, so each block overwrites the last.
     */
    private DefaultXYDataset plotDataSet = new DefaultXYDataset();
    /**
     * Null while a search runs; DetectThread polls it until FindDeviceThread stores a list, which
     * is empty when the search failed.
     */
    private List<String> deviceStrings;

    /**
     * Smoothing weight for the running average, the slider value divided by 10, so it ranges from
     * 0.1 to 1.0; at 1.0 the average simply follows the newest block.
     */
    private double alpha;
    private JPanel settingsPanel;


    /**
     * MeasurementThread's constructor reads the chart's plot and adds a listener to
     * autoRangeButton, so it must run after the chart is created and initComponents has run. A
     * first device search starts at once on its own thread.
     */
    TransceiverPanel() {
        chart = ChartFactory.createXYLineChart("Frequency plot", "Hz", "dB", this.plotDataSet);
        initComponents();
        updateThread = new UpdateThread();
        measurementThread = new MeasurementThread();
        new Thread(new DetectThread()).start();
    }

    private void initComponents() {
        this.searchButton = new JButton(DETECT_DEVICES);
        // Kept disabled until DetectThread finishes, so a second search cannot start while one is
        // still running.
        this.searchButton.setEnabled(false);
        this.connectButton = new JButton(CONNECT);
        this.connectButton.setEnabled(false);
        this.disconnectButton = new JButton(DISCONNECT);
        this.disconnectButton.setEnabled(false);

        this.searchButton.addActionListener(e -> new Thread(new DetectThread()).start());
        this.connectButton.addActionListener(e -> connect());
        this.disconnectButton.addActionListener(e -> disconnect());

        this.devicesComboBox = new JComboBox<>();
        this.devicesComboBox.setEnabled(false);
        this.status = new JLabel();
        this.status.setHorizontalAlignment(SwingConstants.CENTER);
        this.settings = new TransceiverSettings();

        // The settings bean is edited through a generated panel; its changes reach the hardware
        // only through UpdateThread's dirty flags, and only while that thread's loop is running.
        this.settingsPanel = BeanPanelUtils.getBeanPanel(this.settings);
        Border titledBorder = new TitledBorder("Transceiver settings");
        this.settingsPanel.setBorder(titledBorder);
        this.settings.addPropertyChangeListener("rxCenterFrequency", evt -> updateThread.setRxCenterFrequency(settings.getRxCenterFrequency()));
        this.settings.addPropertyChangeListener("rxBandwidth", evt -> updateThread.setSampleRate(settings.getRxBandwidth()));
        this.settings.addPropertyChangeListener("rxGain", evt -> updateThread.setRxNormalizedGain(settings.getRxGain()));
        this.autoRangeButton = new JButton(AUTOSET_RANGE);
        this.autoRangeButton.setEnabled(false);

        this.peakHold = new JCheckBox("Peak hold");
        this.average = new JCheckBox("Average");
        this.average.setSelected(true);
        // Slider positions 1 to 10 map to alpha 0.1 to 1.0; for example, position 3 gives 3 / 10.0
        // = 0.3.
        this.alphaSlider = new JSlider(1, 10, DEFAULT_ALPHA);
        this.alpha = 0.1;
        this.alphaTextField = new JTextField("" + this.alpha);
        this.alphaTextField.setEnabled(false);
        Dimension pref = this.alphaTextField.getPreferredSize();
        // The width fits the text "  0.0  ", so values such as 0.1 or 1.0 display without resizing
        // the field.
        pref.setSize(SwingUtilities.computeStringWidth(this.alphaTextField.getFontMetrics(this.alphaTextField.getFont()), "  0.0  "), pref.getHeight());
        this.alphaTextField.setPreferredSize(pref);
        this.alphaTextField.setHorizontalAlignment(SwingConstants.CENTER);
        this.alphaSlider.addChangeListener(evt -> {
            alpha = alphaSlider.getValue() / 10.0;
            alphaTextField.setText("" + alpha);
        });
        this.fftPanel = new JPanel();
        // 800x600 matches the image size MeasurementThread renders, which repaint then stretches
        // to the panel's actual size.
        this.fftPanel.setSize(800, 600);
        this.fftPanel.setPreferredSize(new Dimension(800, 600));

        // create layout manager:
        GroupLayout layout = new GroupLayout(this);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                        .addComponent(this.devicesComboBox)
                        .addComponent(this.searchButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
                        .addComponent(this.connectButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE)
                        .addComponent(this.disconnectButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE))
                .addComponent(this.status, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(this.settingsPanel)
                .addComponent(this.autoRangeButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(this.peakHold)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(this.average)
                        .addComponent(this.alphaSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(this.alphaTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
                .addComponent(this.fftPanel)
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup()
                        .addComponent(this.devicesComboBox)
                        .addComponent(this.searchButton)
                        .addComponent(this.connectButton)
                        .addComponent(this.disconnectButton))
                .addComponent(this.status)
                .addComponent(this.settingsPanel)
                .addComponent(this.autoRangeButton)
                .addGroup(layout.createParallelGroup()
                        .addComponent(this.peakHold)
                        .addComponent(this.average)
                        .addComponent(this.alphaSlider)
                        .addComponent(this.alphaTextField))
                .addComponent(this.fftPanel)
        );
        layout.setAutoCreateGaps(true);

        // Leaves Connect enabled and Disconnect, the settings and Autoset disabled; the running
        // DetectThread disables Connect again until it finds a device.
        enableControls(false);
        setLayout(layout);
    }

    /**
     * Collects every descendant depth first, each parent before its children, because disabling a
     * Swing container does not disable what it holds.
     */
    private static List<Component> getNestedComponents(Container parent) {
        List<Component> components = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            components.add(c);
            if (c instanceof Container) {
                components.addAll(getNestedComponents((Container) c));
            }
        }
        return components;
    }

    /**
     * Only sets the abort flags; each thread finishes its current pass, and UpdateThread then
     * closes the stream.
     */
    private void disconnect() {
        enableControls(false);
        this.measurementThread.stop();
        this.updateThread.stop();
    }

    /**
     * Each start waits for that thread's previous loop to end, so Connect blocks the calling
     * thread until an earlier session has stopped.
     */
    private void connect() {
        this.measurementThread.start();
        this.updateThread.start();
        enableControls(true);
    }

    private void setMessage(String message, Color color) {
        this.status.setForeground(color);
        this.status.setText(message);
    }

    private void setMessage(String message) {
        setMessage(message, Color.BLACK);
    }

    /**
     * Connect and Disconnect are always set to opposite states, and every nested field of the
     * settings panel follows the panel.
     */
    private void enableControls(boolean enable) {
        this.connectButton.setEnabled(!enable);
        this.disconnectButton.setEnabled(enable);
        this.settingsPanel.setEnabled(enable);
        for (Component c : getNestedComponents(this.settingsPanel))  c.setEnabled(enable);
        this.autoRangeButton.setEnabled(enable);
    }

    /**
     * Draws the latest image directly onto fftPanel's Graphics, scaled to its current size;
     * nothing is drawn before the first image exists or while fftPanel has no graphics context.
     */
    public void repaint() {
        Graphics graphics = this.fftPlot != null && this.fftPanel != null ? this.fftPanel.getGraphics() : null;
        if (graphics != null) {
            graphics.drawImage(this.fftPlot, 0, 0, this.fftPanel.getWidth(), this.fftPanel.getHeight(), null);
            graphics.dispose();
        }
    }

    /**
     * Called by the owning dialog when its window closes.
     */
    public void close() {
        disconnect();
    }

    /**
     * Applies setting edits to the hardware on its own thread while connected. Each setter stores
     * a value and marks it dirty; the loop sends each dirty value, reads back what the device
     * accepted and reports any mismatch.
     */
    private class UpdateThread implements Runnable {

        private volatile boolean aborted;
        private Thread thread;
        /**
         * Gets its own reference from Transceiver.getInstance rather than the panel field that
         * MeasurementThread assigns.
         */
        private Transceiver transceiver = Transceiver.getInstance();

        private double centerFrequency;
        private boolean dirtyCenterFrequency;
        private double sampleRate;
        private boolean dirtySampleRate;
        private double gain;
        private boolean dirtyGain;


        public void run() {
            log.debug("Update Thread started");
            try {
                while(!this.aborted) {
                    if (this.dirtyCenterFrequency) {
                        // Cleared before the value is applied, so an edit made meanwhile is applied
                        // on the next pass.
                        this.dirtyCenterFrequency = false;
                        this.transceiver.setRxCenterFrequency(this.centerFrequency);
                        double rxCenterFrequency = this.transceiver.getRxCenterFrequency();
                        // The comparison is exact, so any difference the device reports, however
                        // small, shows as a blue warning.
                        if (rxCenterFrequency != this.centerFrequency) {
                            setMessage("Warning: Actual value for 'Center Frequency' (" + rxCenterFrequency + ") differs from requested value (" + this.centerFrequency + ")", Color.BLUE);
                        } else {
                            setMessage("'Center Frequency' change successful: " + this.centerFrequency, Color.BLACK);
                        }
                    }

                    if (this.dirtySampleRate) {
                        this.dirtySampleRate = false;
                        this.transceiver.setSampleRate(this.sampleRate);
                        double rxSamplerate = this.transceiver.getRxSamplerate();
                        if (rxSamplerate != this.sampleRate) {
                            setMessage("Warning: Actual value for 'Bandwidth' (" + rxSamplerate + ") differs from requested value (" + this.sampleRate + ")", Color.BLUE);
                        } else {
                            setMessage("'Bandwidth' change successful: " + this.sampleRate);
                        }
                    }

                    if (this.dirtyGain) {
                        this.dirtyGain = false;
                        this.transceiver.setRxNormalizedGain(this.gain);
                        double rxNormalizedGain = this.transceiver.getRxNormalizedGain();
                        if (rxNormalizedGain != this.gain) {
                            setMessage("Warning: Actual value for 'Gain' (" + rxNormalizedGain + ") differs from requested value (" + this.gain + ")", Color.BLUE);
                        } else {
                            setMessage("'Gain' change successful: " + this.gain);
                        }
                    }

                    // Polling interval: an edit waits up to about 100 ms before the next pass
                    // sends it.
                    Thread.sleep(100);
                }
            } catch (TransceiverException ex) {
                // A transceiver error ends the loop immediately, but the stream is still closed
                // below.
                setMessage(ex.getMessage(), Color.RED);
            } catch (InterruptedException e) {
            }

            // Runs after every exit from the loop, whether by abort or by error, so ending this
            // thread always closes the stream.
            try {
                this.transceiver.closeStream();
            } catch (TransceiverException ex) {
                setMessage(ex.getMessage(), Color.RED);
            }

            log.debug("Update Thread finished");
        }

        /**
         * Ends the previous loop before the abort flag is cleared, so a quick Disconnect and
         * Connect never leaves two loops running.
         */
        public void start() {
            stop();
            try {
                if (this.thread != null) this.thread.join();
            } catch (InterruptedException e) {
            }
            this.aborted = false;
            this.thread = new Thread(this);
            this.thread.start();
        }

        public void stop() {
            this.aborted = true;
        }

        /**
         * Called from the settings listener; the next pass sends the value, and repeated calls
         * before then keep only the last one.
         */
        void setRxCenterFrequency(double centerFrequency) {
            this.centerFrequency = centerFrequency;
            this.dirtyCenterFrequency = true;
        }

        void setRxNormalizedGain(double gain) {
            this.gain = gain;
            this.dirtyGain = true;
        }

        void setSampleRate(double sampleRate) {
            this.sampleRate = sampleRate;
            this.dirtySampleRate = true;
        }

    }

    /**
     * Shows a growing "Connecting" status every 500 ms until the transceiver reports streaming.
     * MeasurementThread interrupts it on error or when its loop ends, which stops the animation.
     */
    private class ConnectThread implements Runnable {

        public void run() {
            StringBuilder sb = new StringBuilder("Connecting");
            // Reads the panel's transceiver field, which MeasurementThread assigns before it
            // starts this thread.
            while (!transceiver.isStreaming()) {
                sb.append(".");
                setMessage(sb.toString());
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            sb.append(" Connected");
            setMessage(sb.toString());
        }
    }

    /**
     * Runs a device search off the event thread: it disables the connection controls, starts
     * FindDeviceThread, then polls deviceStrings every 500 ms, adding a dot to the status each
     * time, until a list arrives.
     */
    private class DetectThread implements Runnable {

        private class FindDeviceThread implements Runnable {

            public void run() {
                try {
                    deviceStrings = Transceiver.getInstance().findDevices();
                } catch (TransceiverException e) {
                    // An empty list ends the wait in DetectThread, which reports that no devices
                    // were found.
                    deviceStrings = new ArrayList<>();
                    throw new RuntimeException(e);
                }
            }
        }


        public void run() {
            // Reset to null first, because the loop below waits for a non-null list.
            deviceStrings = null;
            devicesComboBox.setEnabled(false);
            devicesComboBox.removeAllItems();
            connectButton.setEnabled(false);
            disconnectButton.setEnabled(false);
            settingsPanel.setEnabled(false);
            searchButton.setEnabled(false);
            new Thread(new FindDeviceThread()).start();
            StringBuilder sb = new StringBuilder("Searching for devices, please wait");
            while (deviceStrings == null) {
                setMessage(sb.toString());
                sb.append(".");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            // An empty list, which is also what a failed search stores, leaves Connect and the
            // combo box disabled.
            if (deviceStrings.size() == 0) {
                setMessage("Error: No Transceiver devices found", Color.RED);
            } else {
                for (String deviceString : deviceStrings) {
                    devicesComboBox.addItem(deviceString);
                }
                connectButton.setEnabled(true);
                devicesComboBox.setEnabled(true);
                sb.append(" Found ").append(deviceStrings.size()).append(" Transceiver device(s).");
                setMessage(sb.toString());
            }
            searchButton.setEnabled(true);
        }
    }

    /**
     * Runs the acquisition loop: it opens the selected device, applies the current settings and
     * turns each sample block into a plotted spectrum until it is aborted or the device closes.
     */
    private class MeasurementThread implements Runnable {

        private volatile boolean aborted;
        private Thread thread;
        private double[][] dataSet;
        private double[][] peakDataSet;
        private double[] averageDataSet;
        private XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        private XYPlot plot;
        /**
         * Lowest dB value of the latest spectrum, or of the average when averaging is on. It is
         * reset to 0.0 before each search, so it is never positive, and Autoset uses it only when
         * it is below -1 dB.
         */
        private double min;

        MeasurementThread() {
            this.renderer.setSeriesPaint(0, Color.RED);
            this.renderer.setSeriesPaint(1, Color.GREEN);
            this.plot = (XYPlot) chart.getPlot();
            chart.removeLegend();
            this.plot.setRenderer(this.renderer);
            this.plot.getRangeAxis().setRange(-50.0, 0.0);
            autoRangeButton.addActionListener(evt -> {
                // Sets the axis from floor(min) to 0 dB; for example, a min of -63.4 gives -64 to
                // 0, while a min of -1 or above leaves the range unchanged.
                if (this.plot != null && this.min < -1.0) {
                    this.plot.getRangeAxis().setRange(Math.floor(this.min), 0.0);

                }
            });
        }

        public void run() {
            // Fresh arrays and cleared peaks on each connection, so peaks from an earlier session
            // are dropped.
            this.dataSet = new double[2][FFT_SIZE];
            this.peakDataSet = new double[2][FFT_SIZE];
            clearPeaks();
            // The range is set automatically only once per connection, from the first spectrum
            // whose minimum is below -1 dB.
            boolean autoRangeSet = false;
            transceiver = Transceiver.getInstance();
            Thread connectThread = new Thread(new ConnectThread());
            connectThread.start();
            try {
                transceiver.open((String)devicesComboBox.getSelectedItem());
                transceiver.setDefaultSettings();
                // Applies the bean's current values at connection time; later edits reach the
                // device through UpdateThread.
                transceiver.setRxCenterFrequency(settings.getRxCenterFrequency());
                transceiver.setRxNormalizedGain(settings.getRxGain());
                transceiver.setSampleRate(settings.getRxBandwidth());
                enableControls(true);

                while (!this.aborted && transceiver.isOpen()) {
                    // fftJava reads this buffer's backing array as interleaved pairs, taking one
                    // complex sample per pair.
                    FloatBuffer samples = (FloatBuffer)transceiver.getSamples(FFT_SIZE, STREAMER_TIMEOUT_S);
                    this.dataSet = fftJava(samples.array());
                    if (!autoRangeSet && this.min < -1.0){
                        this.plot.getRangeAxis().setRange(Math.floor(this.min), 0.0);
                        autoRangeSet = true;
                    }
                    // Exponential moving average per bin: avg = (1 - alpha)·avg + alpha·new. For
                    // example, alpha 0.1 with avg -60 and new -50 gives -59. The first block after
                    // averaging is switched on seeds the average unchanged.
                    if (average.isSelected()) {
                        if (this.averageDataSet == null) {
                            this.averageDataSet = new double[FFT_SIZE];
                            System.arraycopy(this.dataSet[1], 0, this.averageDataSet, 0, FFT_SIZE);
                        } else {
                            // min is recomputed over the averaged values, so Autoset follows the
                            // smoothed curve rather than the raw block.
                            this.min = 0.0;
                            for (int k = 0; k < FFT_SIZE; k++) {
                                this.averageDataSet[k] = (1.0 - alpha) * this.averageDataSet[k] + alpha * this.dataSet[1][k];
                                if (this.min > this.averageDataSet[k]) {
                                    this.min = this.averageDataSet[k];
                                }
                            }
                            System.arraycopy(this.averageDataSet, 0, this.dataSet[1], 0, FFT_SIZE);
                        }
                    } else {
                        // Turning averaging off drops its history, so switching it back on starts
                        // again from the next block.
                        if (this.averageDataSet != null) this.averageDataSet = null;
                    }

                    // update plot data
                    plotDataSet.addSeries(FFT, this.dataSet);
                    // Peaks persist across blocks while the box is ticked; unticking it clears
                    // them and removes the series, so the next hold starts fresh.
                    if (peakHold.isSelected()) {
                        updatePeaks(this.dataSet);
                        plotDataSet.addSeries(PEAK, this.peakDataSet);
                    } else {
                        if (plotDataSet.indexOf(PEAK) >= 0) {
                            clearPeaks();
                            plotDataSet.removeSeries(PEAK);
                        }
                    }

                    // Rendered on this thread at a fixed 800x600 and then drawn by repaint; the
                    // short sleep also limits how fast the loop runs.
                    fftPlot = chart.createBufferedImage(800, 600);
                    Thread.sleep(10);
                    repaint();
                }
            } catch (TransceiverException ex) {
                // Stops the connecting animation so it cannot overwrite the error, and returns
                // early so "Disconnected" does not replace the error text; disconnect also stops
                // UpdateThread.
                connectThread.interrupt();
                setMessage("Error: " + ex.getMessage(), Color.RED);
                disconnect();
                return;
            } catch (InterruptedException e) {
            }
            // Stops the "Connecting" animation too when the loop ends before the stream starts.
            connectThread.interrupt();
            setMessage("Disconnected");
        }

        public void stop() {
            this.aborted = true;
        }

        /**
         * Ends the previous loop before the abort flag is cleared, so a quick Disconnect and
         * Connect never leaves two loops running.
         */
        public void start() {
            stop();
            try {
                if (this.thread != null) this.thread.join();
            } catch (InterruptedException e) {
            }
            this.aborted = false;
            this.thread = new Thread(this);
            this.thread.start();
        }

        /**
         * Keeps the per-bin maximum in dB and copies the current frequency axis, so the peaks stay
         * aligned if the bandwidth changes.
         */
        private void updatePeaks(double[][] dataSet) {
            for (int k = 0; k < dataSet[0].length; k++) {
                if (dataSet[1][k] > this.peakDataSet[1][k]) this.peakDataSet[1][k] = dataSet[1][k];
                this.peakDataSet[0][k] = dataSet[0][k];
            }
        }

        /**
         * Negative infinity lets the first value in each bin become its peak.
         */
        private void clearPeaks() {
            for (int k = 0; k < this.peakDataSet[0].length; k++) {
                this.peakDataSet[1][k] = Double.NEGATIVE_INFINITY;
            }
        }

        /**
         * Turns interleaved I/Q floats into a centred power spectrum in dB. Each complex sample is
         * weighted by a Hann window and transformed, then its squared magnitude is converted to dB
         * with corrections for the transform length and the window's power. The method also sets
         * min to the lowest bin value, which is never above 0.0.
         */
        private double[][] fftJava(float[] fc) {
            this.min = 0.0;
            double[][] result = new double[2][FFT_SIZE];
            Complex[] in = new Complex[fc.length / 2];

            double windowPower = 0.0;
            for (int k = 0; k < in.length; k++) {
                // The Hann weight is 0.5 - 0.5·cos(2πk/(N-1)): 0 at both ends and 1 in the middle.
                // The sum of squared weights is kept for the power correction.
                float hann = (float)(0.5 - 0.5 * Math.cos(2 * Math.PI * k / (in.length - 1)));
                windowPower += hann * hann;
                in[k] = new Complex(fc[2 * k] * hann, fc[2 * k + 1] * hann);
            }

            FastFourierTransformer ffter = new FastFourierTransformer(DftNormalization.STANDARD);
            // STANDARD normalization applies no scaling on a forward transform, so the scale below
            // accounts for the length.
            Complex[] fft = ffter.transform(in, TransformType.FORWARD);

            // Subtracts 20·log10(1024) ≈ 60.2 dB for the unscaled transform and
            // 10·log10(windowPower/1024) for the window's power loss. For a Hann window that ratio
            // is about 0.375, which adds roughly 4.3 dB.
            double scale = -20.0 * Math.log10(FFT_SIZE) - 10.0 * Math.log10(windowPower / FFT_SIZE);
            for (int k = 0; k < FFT_SIZE; k++) {
                 // Rotates by half the length so output bin 0 holds the most negative frequency
                 // and zero frequency lands at index 512; for example, k = 0 reads fft[512] and k
                 // = 512 reads fft[0].
                 int barrelIndex = (k + 512) % FFT_SIZE;
                result[1][k] = 10.0 * Math.log10(fft[barrelIndex].getReal() * fft[barrelIndex].getReal() + fft[barrelIndex].getImaginary() * fft[barrelIndex].getImaginary()) + scale;
                if (this.min > result[1][k]) {
                    this.min = result[1][k];
                }
                // Frequency offset from the centre in Hz, computed as bandwidth / 1024 per bin
                // times (k - 512); for example, a bandwidth of 2,000,000 gives about 1953 Hz per
                // bin, starting near -1 MHz at k = 0.
                result[0][k] = settings.getRxBandwidth() / FFT_SIZE * (k - 512);
            }
            return result;
        }
    }
}
