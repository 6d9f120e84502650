/*
 * Draws a rolling download-speed graph with an optional progress bar along the bottom edge. An
 * animation timer reads the bindable current-speed property about once per second and appends it
 * to a history capped at 100 samples. The vertical scale shrinks slowly toward the history's peak.
 * Each redraw clears the canvas, then paints grid lines, the progress bar, a translucent area
 * under the curve and the curve itself. All state is read and written on the JavaFX thread,
 * through the timer, the size listeners and the public setters.
 */
package com.alnofen.client.ui.statusbar;

import java.util.LinkedList;

import javafx.animation.AnimationTimer;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.paint.Color;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DownloadGraphCanvas extends Canvas {

    private static final int MAX_POINTS = 100;
    private static final double PROGRESS_BAR_HEIGHT = 4;
    private static final double PLOT_BOTTOM_PADDING = 6;

    /**
     * Oldest sample first; updateHistory keeps it at MAX_POINTS entries or fewer.
     */
    private final LinkedList<Double> speedHistory = new LinkedList<>();
    private final DoubleProperty currentSpeed = new SimpleDoubleProperty(0);

    /**
     * Value that maps to 90% of the plot height; it starts at 1048576 and is restored to that by
     * both reset methods.
     */
    private double maxSeenSpeed = 1024.0 * 1024.0; // 1 MB/s
    private double currentProgress = -1; // -1 means hidden

    public DownloadGraphCanvas() {
        // Redraws on resize so the plot always fits the current size.
        widthProperty().addListener(e -> draw());
        heightProperty().addListener(e -> draw());

        AnimationTimer timer = new AnimationTimer() {
            private long lastUpdate = 0;

            @Override
            public void handle(long now) {
                //update 1 per second
                if (now - lastUpdate > 1_000_000_000) {
                    updateHistory();
                    draw();
                    lastUpdate = now;
                }
            }
        };
        timer.start();
    }

    public DoubleProperty currentSpeedProperty() {
        return currentSpeed;
    }

    public void setProgress(double progress) {
        this.currentProgress = progress;
        draw();
    }

    public void reset() {
        speedHistory.clear();
        currentSpeed.set(0);
        currentProgress = -1;
        maxSeenSpeed = 1024.0 * 1024.0;
        draw();
    }

    /**
     * Unlike reset, this keeps the current speed and progress value and clears only the curve and
     * its scale.
     */
    public void resetHistory() {
        speedHistory.clear();
        maxSeenSpeed = 1024.0 * 1024.0;
        draw();
    }

    private void updateHistory() {
        speedHistory.addLast(currentSpeed.get());
        if (speedHistory.size() > MAX_POINTS) {
            speedHistory.removeFirst();
        }

        double currentMax = speedHistory.stream().max(Double::compare).orElse(1.0);
        // The scale decays by 5% per sample but never drops below the window's peak: with a scale
        // of 1048576 and a peak of 500000, the next scale is 996147.2.
        maxSeenSpeed = Math.max(maxSeenSpeed * 0.95, currentMax);
    }

    private void draw() {
        GraphicsContext gc = getGraphicsContext2D();
        double w = getWidth();
        double h = getHeight();

        gc.clearRect(0, 0, w, h);

        // With no samples nothing is drawn, so the progress bar stays hidden until the first timer
        // tick.
        if (speedHistory.isEmpty()) {
            return;
        }

        // Reserve space at the bottom for the progress bar
        double availableH = h;
        double plotHeight = Math.max(0, availableH - PLOT_BOTTOM_PADDING);
        if (plotHeight <= 1) {
            return;
        }

        // Grid lines
        gc.setStroke(Color.web("#2a2a2a"));
        gc.setLineWidth(1);
        for (int i = 1; i < 4; i++) {
            double y = (plotHeight * i) / 4.0;
            gc.strokeLine(0, y, w, y);
        }

        // Progress bar track and fill
        double progress = currentProgress;
        if (progress >= 0) {
            // track
            gc.setFill(Color.web("#2a2a2a"));
            gc.fillRect(0, h - PROGRESS_BAR_HEIGHT, w, PROGRESS_BAR_HEIGHT);
            // fill from left
            gc.setFill(Color.web("#17a2b8"));
            // Progress is clamped to 0..1 for the fill width, while any negative value skips the
            // whole bar.
            gc.fillRect(0, h - PROGRESS_BAR_HEIGHT, w * Math.min(1.0, Math.max(0.0, progress)), PROGRESS_BAR_HEIGHT);
        }

        // Area fill
        int n = speedHistory.size();
        if (n <= 0) {
            return;
        }
        // Spreads the points across the full width: n = 3 on a 200 px canvas gives a step of 100.
        double xStep = (n <= 1) ? 0 : (n < MAX_POINTS ? w / (double) (n - 1) : w / (MAX_POINTS - 1.0));

        double[] xs = new double[n + 2];
        double[] ys = new double[n + 2];

        for (int i = 0; i < n; i++) {
            double x = i * xStep;
            double normalized = (maxSeenSpeed <= 0) ? 0.0 : (speedHistory.get(i) / maxSeenSpeed);
            normalized = Math.min(1.0, Math.max(0.0, normalized));
            // Keeps the top 10% as headroom: plotHeight 30 and a sample at half the scale give y =
            // 16.5.
            double y = plotHeight - (normalized * plotHeight * 0.9);
            y = Math.min(plotHeight, Math.max(0.0, y));
            xs[i] = x;
            ys[i] = y;
        }

        double lastX = (n <= 1) ? 0 : (n - 1) * xStep;
        // Two extra vertices drop from the last and first points to the baseline so the polygon
        // fills the area under the curve.
        xs[n] = lastX; ys[n] = plotHeight;
        xs[n + 1] = 0; ys[n + 1] = plotHeight;

        gc.setFill(new Color(0.09, 0.63, 0.72, 0.20));
        gc.fillPolygon(xs, ys, xs.length);

        // Line (use same teal)
        gc.setStroke(Color.web("#17a2b8"));
        gc.setLineWidth(2);
        gc.beginPath();
        gc.moveTo(xs[0], ys[0]);
        // Only the first n points are stroked, so the baseline vertices are not drawn as part of
        // the line.
        for (int i = 1; i < n; i++) {
            gc.lineTo(xs[i], ys[i]);
        }
        gc.stroke();
    }
}
