/*
 * Lets the user tick which installed UI and sim mods are active. Ticks live in one uid set shared
 * by both views, so switching views or reloading keeps them. initialize seeds the set from the
 * mods the preferences file already activates, then shows the UI mods. Each list cell gets a fresh
 * boolean property that writes back into the set. apply passes the ticked installed mods to
 * ModService, which rewrites the activation block.
 */
package com.alnofen.client.mod;

import com.alnofen.client.domain.ModVersionBean;
import com.alnofen.client.domain.ModVersionBean.ModType;
import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.notification.NotificationService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.VBox;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Picks the installed UI and sim mods to activate. {@link #apply()} writes the choice into the
 * game's preferences, where it stays for the next games.
 */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class ModManagerController implements Controller<VBox> {

  private final ModService modService;
  private final NotificationService notificationService;

  @FXML
  public VBox root;
  @FXML
  public ToggleButton uiModsButton;
  @FXML
  public ToggleGroup viewToggleGroup;
  @FXML
  public ToggleButton simModsButton;
  @FXML
  public ListView<ModVersionBean> modListView;
  @FXML
  public Button closeButton;

  /**
   * Keyed by uid rather than by bean because loadInstalledMods builds new beans on each reload.
   * Ticks of mods that are no longer installed stay here, but getSelectedModVersions drops them.
   */
  private final Set<String> selectedUids = new HashSet<>();
  private final ObservableList<ModVersionBean> shownMods = FXCollections.observableArrayList();
  private ModType shownType = ModType.UI;
  @Setter
  private Runnable onCloseButtonClickedListener;

  @Override
  public void initialize() {
    JavaFxUtil.bindManagedToVisible(closeButton);
    closeButton.setVisible(false);
    modListView.setItems(shownMods);
    // Only toString is used to label the cells; the cells never edit text, so fromString is never
    // needed.
    modListView.setCellFactory(CheckBoxListCell.forListView(this::selectedProperty, new javafx.util.StringConverter<>() {
      @Override
      public String toString(ModVersionBean mod) {
        return mod == null || mod.getMod() == null ? "" : mod.getMod().getDisplayName();
      }

      @Override
      public ModVersionBean fromString(String string) {
        throw new UnsupportedOperationException();
      }
    }));
    // If the preferences cannot be read the set stays empty and every mod shows unticked.
    try {
      modService.getActivatedSimAndUIMods().forEach(mod -> selectedUids.add(mod.getUid()));
    } catch (IOException e) {
      log.warn("Could not read the activated mods", e);
    }
    uiModsButton.setSelected(true);
    showMods(ModType.UI);
  }

  /**
   * A new property is built on every call, starting from the set, and its listener keeps the set
   * in step. Nothing keeps the property, so changes made straight to the set show only after a
   * refresh.
   */
  private BooleanProperty selectedProperty(ModVersionBean mod) {
    BooleanProperty selected = new SimpleBooleanProperty(selectedUids.contains(mod.getUid()));
    selected.addListener((obs, old, value) -> {
      if (value) {
        selectedUids.add(mod.getUid());
      } else {
        selectedUids.remove(mod.getUid());
      }
    });
    return selected;
  }

  private void showMods(ModType type) {
    shownType = type;
    // Sim mods whose mod_info.lua sets selectable to false are hidden. UI mods are all shown.
    shownMods.setAll(modService.getInstalledModVersions().stream()
        .filter(mod -> mod.getModType() == type)
        .filter(mod -> type != ModType.SIM || mod.isSelectable())
        .toList());
  }

  public void onShowUIMods() {
    showMods(ModType.UI);
  }

  public void onShowSimMods() {
    showMods(ModType.SIM);
  }

  public void onDeselectModsButtonClicked() {
    // Affects only the mods of the current view; ticks in the other view are kept.
    shownMods.forEach(mod -> selectedUids.remove(mod.getUid()));
    // refresh rebuilds the cells, so selectedProperty runs again and reads the changed set.
    modListView.refresh();
  }

  public void onEnableAllModsButtonClicked() {
    shownMods.forEach(mod -> selectedUids.add(mod.getUid()));
    modListView.refresh();
  }

  public void onReloadModsButtonClicked() {
    // Reads the mods folder on the calling thread, then redraws the current view from the new
    // list.
    modService.loadInstalledMods();
    showMods(shownType);
  }

  public void onCloseButtonClicked() {
    if (onCloseButtonClickedListener != null) {
      onCloseButtonClickedListener.run();
    }
  }

  /** Shows the close button (when the manager sits in a dialog). */
  public void setCloseable(boolean closeable) {
    closeButton.setVisible(closeable);
  }

  /** The installed mods that are ticked. */
  public List<ModVersionBean> getSelectedModVersions() {
    // Follows the order of the installed list, not the order in which mods were ticked.
    return new ArrayList<>(modService.getInstalledModVersions().stream()
        .filter(mod -> selectedUids.contains(mod.getUid())).toList());
  }

  /** Activates the ticked mods in the game's preferences. */
  public void apply() {
    try {
      // A write failure becomes an error notification and is not rethrown.
      modService.overrideActivatedMods(getSelectedModVersions());
    } catch (IOException e) {
      notificationService.addImmediateErrorNotification(e, "mod.errorActivatingMods");
    }
  }

  @Override
  public VBox getRoot() {
    return root;
  }
}
