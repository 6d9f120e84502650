/*
 * Shows a single download's state in a dashboard: title, details, speed, a progress bar with text,
 * and a speed graph canvas supplied after loading. Callers push updates through the setters as the
 * download advances. showCompleted sets a flag that makes the title, details, speed and
 * setProgress updates stop changing the view and hides the graph and bar, until showActive clears
 * it. Prototype scope gives each injection point its own instance.
 */
package com.alnofen.client.ui.statusbar;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.i18n.I18n;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@RequiredArgsConstructor
public class DownloadDashboardController implements Controller<Node> {
    private final I18n i18n;
    public VBox dashboardRoot;
    public Pane graphPane;
    public Label speedLabel;
    public Label downloadProgressLabel;
    public Label titleLabel;
    public Label detailsLabel;
    public ProgressBar dashboardProgressBar;
    /**
     * Set only by setGraphCanvas; until then, speed updates reach only the label.
     */
    private DownloadGraphCanvas graphCanvas;
    /**
     * While true, setProgress, setTitle and setDetails do nothing, and setDownloadSpeed only
     * clears its label; setCustomProgress does not check this flag.
     */
    private boolean completed;

    @Override
    public void initialize() {
        // Canvas は外部から設定される
    }

    /**
     * Replaces whatever graphPane holds and binds the canvas size to the pane, so the graph
     * resizes with the layout.
     */
    public void setGraphCanvas(DownloadGraphCanvas canvas) {
        this.graphCanvas = canvas;
        graphPane.getChildren().setAll(canvas);
        canvas.widthProperty().bind(graphPane.widthProperty());
        canvas.heightProperty().bind(graphPane.heightProperty());
    }

    public void setDownloadSpeed(double bytesPerSecond) {
        if (completed) {
            speedLabel.setText("");
            return;
        }
        if (graphCanvas != null) {
            graphCanvas.currentSpeedProperty().set(bytesPerSecond);
        }
        if (bytesPerSecond > 0) {
            // Uses binary units: 2,621,440 B/s shows as 2.50 MB/s. A zero or negative speed clears
            // the label, but the graph still receives the value.
            double mbps = bytesPerSecond / (1024.0 * 1024.0);
            speedLabel.setText(String.format("%.2f MB/s", mbps));
        } else {
            speedLabel.setText("");
        }
    }

    /**
     * progress is a fraction from 0 to 1 and is clamped for the bar; unlike setProgress, this
     * method ignores the completed flag.
     */
    public void setCustomProgress(double progress, double workDone, double max) {
        dashboardProgressBar.setProgress(Math.min(1.0, Math.max(0.0, progress)));
        var workDoneVal = workDone;
        var maxVal = max;
        
        // Если известен только прогресс (workDone/max = 0) — показываем только проценты
        if (progress > 0 && workDoneVal <= 0 && maxVal <= 0) {
            downloadProgressLabel.setText(String.format("%.1f%%", progress * 100));
            return;
        }
        
        // Иначе показываем объём (GB если >= 0.1 GB)
        var workDoneGbVal = workDoneVal / (1024.0 * 1024.0 * 1024.0);
        var maxGbVal = maxVal / (1024.0 * 1024.0 * 1024.0);
        // The unit depends only on max, and 0.1 GB is about 102 MiB: a max of 200 MiB shows in GB
        // (about 0.20), while 50 MiB shows in MB.
        if (maxGbVal >= 0.1) {
            downloadProgressLabel.setText(String.format("%.2f / %.2f GB", workDoneGbVal, maxGbVal));
        } else {
            var workDoneMbVal = workDoneVal / (1024.0 * 1024.0);
            var maxMbVal = maxVal / (1024.0 * 1024.0);
            downloadProgressLabel.setText(String.format("%.2f / %.2f MB", workDoneMbVal, maxMbVal));
        }
    }

    public void setProgress(double workDone, double max) {
        if (completed) return;
        // A non-positive max switches the bar to indeterminate mode (-1) and clears the text,
        // which also avoids dividing by zero.
        if (max <= 0) {
            downloadProgressLabel.setText("");
            dashboardProgressBar.setProgress(-1);
            return;
        }
        // For example, 512 MiB of 1 GiB gives 0.5 and the label 0.50 / 1.00 GB.
        var progress = workDone / max;
        dashboardProgressBar.setProgress(Math.min(1.0, Math.max(0.0, progress)));
        var workDoneVal = workDone;
        var maxVal = max;
        var workDoneGbVal = workDoneVal / (1024.0 * 1024.0 * 1024.0);
        var maxGbVal = maxVal / (1024.0 * 1024.0 * 1024.0);
        if (maxGbVal >= 0.1) {
            downloadProgressLabel.setText(String.format("%.2f / %.2f GB", workDoneGbVal, maxGbVal));
        } else {
            var workDoneMbVal = workDoneVal / (1024.0 * 1024.0);
            var maxMbVal = maxVal / (1024.0 * 1024.0);
            downloadProgressLabel.setText(String.format("%.2f / %.2f MB", workDoneMbVal, maxMbVal));
        }
    }

    public void setTitle(String title) {
        if (completed) return;
        titleLabel.setText(title);
    }

    public void setDetails(String message) {
        // detailsLabel may be missing from the layout, so it is checked before use.
        if (detailsLabel == null) return;
        if (completed) return;
        if (message == null || message.isBlank()) {
            detailsLabel.setText("");
            return;
        }
        // Отрезаем префикс до тире, оставляя только текст после него
        var dashIndex = message.indexOf('—');
        // If the dash is the last character, the whole message is kept; for example, "Loading —
        // file.zip" becomes "file.zip".
        if (dashIndex >= 0 && dashIndex + 1 < message.length()) {
            var fileName = message.substring(dashIndex + 1).trim();
            detailsLabel.setText(fileName);
        } else {
            detailsLabel.setText(message);
        }
    }

    public void showCompleted(String completedText) {
        completed = true;
        titleLabel.setText(completedText);
        detailsLabel.setText("");
        // Runs after completed is set, so it only clears the speed label and does not update the
        // graph.
        setDownloadSpeed(0);
        downloadProgressLabel.setText("");
        // Скрываем графическую часть (график скорости + полоса прогресса) при завершении загрузки
        if (graphPane != null) {
            graphPane.setVisible(false);
            graphPane.setManaged(false);
        }
        if (dashboardProgressBar != null) {
            dashboardProgressBar.setVisible(false);
            dashboardProgressBar.setManaged(false);
        }
    }

    /**
     * Clears the flag and restores the graph and bar; label texts stay as showCompleted left them
     * until the setters run again.
     */
    public void showActive() {
        completed = false;
        // Возвращаем отображение графика скорости и полосы прогресса
        if (graphPane != null) {
            graphPane.setVisible(true);
            graphPane.setManaged(true);
        }
        if (dashboardProgressBar != null) {
            dashboardProgressBar.setVisible(true);
            dashboardProgressBar.setManaged(true);
        }
    }

    @Override
    public Node getRoot() {
        return dashboardRoot;
    }
}
