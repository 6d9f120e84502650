/*
 * Context menu entry that opens a non-modal dialog for requesting support diagnostics from a
 * player. It appears only when a `SupportDiagnosticsService` bean exists and the moderator service
 * allows diagnostic requests. In the dialog the user picks categories and sends a request, and a
 * table lists outgoing requests, from which a row whose status is READY can be saved. When the
 * dialog hides, any pending request subscription is disposed and the table is detached from the
 * service's list.
 */
package com.alnofen.client.fx.contextmenu;

import com.alnofen.client.diagnostics.SupportDiagnostic;
import com.alnofen.client.diagnostics.SupportDiagnosticsService;
import com.alnofen.client.domain.PlayerBean;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.i18n.I18n;
import com.alnofen.client.moderator.ModeratorService;
import com.alnofen.client.theme.UiService;

import java.beans.ConstructorProperties;
import java.util.function.Function;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import reactor.core.Disposable;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(SCOPE_PROTOTYPE)
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"i18n", "moderator", "diagnosticServices", "ui"})))
public class RequestDiagnosticsMenuItem extends AbstractMenuItem<PlayerBean> {

    private final I18n i18n;
    private final ModeratorService moderator;
    // `ObjectProvider` makes the service optional: `getIfAvailable` returns null when no such bean
    // exists, and both the visibility check and the click handler test for that.
    private final ObjectProvider<SupportDiagnosticsService> diagnosticServices;
    private final UiService ui;

    @Override
    protected String getItemText() {
        return i18n.get("support.menu");
    }

    @Override
    protected boolean isItemVisible() {
        return object != null && this.diagnosticServices.getIfAvailable() != null && this.moderator.canRequestDiagnostics();
    }

    @Override
    protected void onClicked() {
        // The player is captured now because `show` runs later through `runLater`.
        PlayerBean player = object;
        SupportDiagnosticsService diagnostics = this.diagnosticServices.getIfAvailable();

        if (diagnostics != null)
            JavaFxUtil.runLater(() -> show(player, diagnostics));
    }

    private void show(PlayerBean player, SupportDiagnosticsService diagnostics) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(this.i18n.get("support.title", player.getUsername()));
        dialog.initModality(Modality.NONE);

        // An owner is set only when the popup and its window exist; it is the source of the
        // stylesheets copied below.
        if (getParentPopup() != null && getParentPopup().getOwnerWindow() != null)
            dialog.initOwner(getParentPopup().getOwnerWindow());

        if (dialog.getOwner() != null && dialog.getOwner().getScene() != null)
            dialog.getDialogPane().getStylesheets().setAll(dialog.getOwner().getScene().getStylesheets());

        this.ui.applyEtherealPreferenceColorsTo(dialog.getDialogPane());
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        CheckBox client = new CheckBox(this.i18n.get("support.category.CLIENT"));
        // CLIENT starts selected, so an untouched form requests that one category.
        client.setSelected(true);
        CheckBox game = new CheckBox(this.i18n.get("support.category.GAME"));
        CheckBox network = new CheckBox(this.i18n.get("support.category.NETWORK"));
        Label hint = new Label(this.i18n.get("support.hint"));
        hint.setWrapText(true);
        Button request = new Button(this.i18n.get("support.request"));
        Label feedback = new Label();
        feedback.setWrapText(true);

        // The table shows the service's `outgoing()` list directly, so rows change whenever the
        // service changes that list.
        TableView<SupportDiagnostic> table = new TableView<>(diagnostics.outgoing());
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(260);
        column(table, this.i18n.get("support.player"), SupportDiagnostic::targetName);
        column(table, this.i18n.get("support.categories"), diagnostics::categories);
        column(table, this.i18n.get("support.state"), diagnostics::status);
        // Formats `createdAt` epoch milliseconds in the system time zone as day.month hour:minute,
        // with no year.
        column(
                table,
                this.i18n.get("support.time"),
                item -> java.time.format.DateTimeFormatter.ofPattern("dd.MM HH:mm")
                        .withZone(java.time.ZoneId.systemDefault())
                        .format(java.time.Instant.ofEpochMilli(item.createdAt()))
        );
        table.setPlaceholder(new Label(this.i18n.get("support.noRequests")));

        Button save = new Button(this.i18n.get("support.save"));
        save.setDisable(true);
        // Save is enabled only for a selected row whose own `status()` equals "READY"; clearing
        // the selection disables it again.
        table.getSelectionModel().selectedItemProperty().addListener((observable, previous, selected) -> save.setDisable(selected == null || !"READY".equals(selected.status())));
        // The dialog's window is passed so the save operation can use it as its owner.
        save.setOnAction(event -> diagnostics.save(table.getSelectionModel().getSelectedItem(), dialog.getDialogPane().getScene().getWindow()));

        // A one-element array lets the request lambda store the subscription and the hidden
        // handler later dispose it.
        Disposable[] operation = new Disposable[1];
        request.setOnAction(event -> {
            // Categories are collected in a fixed order, so selecting CLIENT and NETWORK yields
            // ["CLIENT", "NETWORK"].
            java.util.List<String> categories = java.util.stream.Stream.of(
                            client.isSelected() ? "CLIENT" : null,
                            game.isSelected() ? "GAME" : null,
                            network.isSelected() ? "NETWORK" : null)
                    .filter(java.util.Objects::nonNull)
                    .toList();

            // No request is sent without a category; only the hint is shown.
            if (categories.isEmpty()) {
                feedback.setText(this.i18n.get("support.chooseCategory"));
                return;
            }

            // The button stays disabled until the result or the error arrives, so only one request
            // is in flight and `operation[0]` is not overwritten while pending.
            request.setDisable(true);
            feedback.setText(this.i18n.get("support.requesting"));
            // Both subscriber callbacks go through `runLater` because the result may arrive off
            // the JavaFX thread.
            operation[0] = diagnostics.request(player.getId(), categories)
                    .subscribe(
                            result -> JavaFxUtil.runLater(() -> {
                                request.setDisable(false);
                                feedback.setText(this.i18n.get("support.requested"));
                            }),
                            error -> JavaFxUtil.runLater(() -> {
                                request.setDisable(false);
                                feedback.setText(this.i18n.get("support.requestFailed"));
                            })
                    );
        });

        VBox root = new VBox(12, hint, new HBox(16, client, game, network), request, feedback, table, save);
        root.setPadding(new javafx.geometry.Insets(16));
        dialog.getDialogPane().setContent(root);
        dialog.getDialogPane().setPrefWidth(760);
        // Disposing stops a pending request from updating a closed dialog, and clearing the items
        // detaches the table from the service's list.
        dialog.setOnHidden(event -> {
            if (operation[0] != null)
                operation[0].dispose();
            table.setItems(null);
        });
        dialog.show();
    }

    // Adds a text column whose cell value is computed once per cell request by applying `value` to
    // the row item and wrapping it in a read-only property, so later changes to the item are not
    // observed.
    private void column(TableView<SupportDiagnostic> table, String title, Function<SupportDiagnostic, String> value) {
        javafx.scene.control.TableColumn<SupportDiagnostic, String> column = new javafx.scene.control.TableColumn<>(title);
        column.setCellValueFactory(cell -> new javafx.beans.property.ReadOnlyStringWrapper(value.apply(cell.getValue())));
        table.getColumns().add(column);
    }
}
