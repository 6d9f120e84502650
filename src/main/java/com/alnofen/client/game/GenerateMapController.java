/*
 * Dialog for the map generator. initialize sets the spinner ranges, ties the seed controls to the
 * fixed-seed box and the per-part style choices to the custom-style box, and draws a first random
 * seed. The owner fills the choice lists through the set methods and supplies the two callbacks.
 * Generate either regenerates a previously generated map named in the text field, or starts a new
 * generation from options(). On success it reloads the installed maps, passes the map name to
 * onMapGenerated and closes through the close listener.
 */
package com.alnofen.client.game;

import com.alnofen.client.fx.Controller;
import com.alnofen.client.fx.JavaFxUtil;
import com.alnofen.client.map.MapService;
import com.alnofen.client.map.generator.GeneratorOptions;
import com.alnofen.client.map.generator.MapGeneratorService;
import com.alnofen.client.notification.NotificationService;

import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory.IntegerSpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.RangeSlider;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/** Generates a map with the map generator, either new from the chosen options or again by its name. */
@Slf4j
@Component
@Scope("prototype")
@RequiredArgsConstructor
public class GenerateMapController implements Controller<GridPane> {

  private final MapGeneratorService mapGeneratorService;
  private final MapService mapService;
  private final NotificationService notificationService;

  public GridPane generateMapRoot;
  public Label commandLineLabel;
  public TextField commandLineArgsText;
  public Spinner<Integer> spawnCountSpinner;
  public Spinner<Integer> numTeamsSpinner;
  public Spinner<Integer> mapSizeSpinner;
  public ComboBox<String> generationTypeComboBox;
  public CheckComboBox<String> symmetryCheckComboBox;
  public CheckBox fixedSeedCheckBox;
  public TextField seedTextField;
  public Button seedRerollButton;
  public CheckComboBox<String> mapStyleCheckComboBox;
  public CheckBox customStyleCheckBox;
  public CheckComboBox<String> terrainCheckComboBox;
  public CheckComboBox<String> biomeCheckComboBox;
  public CheckComboBox<String> resourcesCheckComboBox;
  public RangeSlider resourcesDensitySlider;
  public CheckComboBox<String> propsCheckComboBox;
  public RangeSlider reclaimDensitySlider;
  public TextField previousMapName;
  public Button generateMapButton;

  private final Random random = new Random();
  private Consumer<String> onMapGenerated = ignored -> { };
  /**
   * No-op defaults, so generating and closing work before any listener is set.
   */
  private Runnable onCloseButtonClickedListener = () -> { };

  @Override
  public void initialize() {
    // Spawn counts step by 2 from 2 to 16, which keeps them even. Teams run from 0 to 8 and size
    // from 5 to 20.
    spawnCountSpinner.setValueFactory(new IntegerSpinnerValueFactory(2, 16, 6, 2));
    numTeamsSpinner.setValueFactory(new IntegerSpinnerValueFactory(0, 8, 2));
    mapSizeSpinner.setValueFactory(new IntegerSpinnerValueFactory(5, 20, 10));
    // The seed field and reroll button are usable only while a fixed seed is ticked.
    seedTextField.disableProperty().bind(fixedSeedCheckBox.selectedProperty().not());
    seedRerollButton.disableProperty().bind(fixedSeedCheckBox.selectedProperty().not());
    for (var styleChoice : List.of(terrainCheckComboBox, biomeCheckComboBox, resourcesCheckComboBox, propsCheckComboBox)) {
      styleChoice.disableProperty().bind(customStyleCheckBox.selectedProperty().not());
    }
    resourcesDensitySlider.disableProperty().bind(customStyleCheckBox.selectedProperty().not());
    reclaimDensitySlider.disableProperty().bind(customStyleCheckBox.selectedProperty().not());
    // Preset styles and custom parts are enabled the other way round, so exactly one group is
    // active at a time. This matches which group options() sends.
    mapStyleCheckComboBox.disableProperty().bind(customStyleCheckBox.selectedProperty());
    // Fills the seed field up front, so it already holds a number when the box is ticked.
    onSeedRerollButtonClicked();
  }

  public void setOnMapGenerated(Consumer<String> onMapGenerated) {
    this.onMapGenerated = onMapGenerated;
  }

  public void setOnCloseButtonClickedListener(Runnable onCloseButtonClickedListener) {
    this.onCloseButtonClickedListener = onCloseButtonClickedListener;
  }

  public void setSymmetries(List<String> symmetries) {
    symmetryCheckComboBox.getItems().setAll(symmetries);
  }

  public void setStyles(List<String> styles) {
    mapStyleCheckComboBox.getItems().setAll(styles);
  }

  public void setTerrainStyles(List<String> terrainStyles) {
    terrainCheckComboBox.getItems().setAll(terrainStyles);
  }

  public void setTextureStyles(List<String> textureStyles) {
    biomeCheckComboBox.getItems().setAll(textureStyles);
  }

  public void setResourceStyles(List<String> resourceStyles) {
    resourcesCheckComboBox.getItems().setAll(resourceStyles);
  }

  public void setPropStyles(List<String> propStyles) {
    propsCheckComboBox.getItems().setAll(propStyles);
  }

  /** Three clicks on the heading show the free command line field. */
  public void onNewLabelClicked(MouseEvent event) {
    if (event.getClickCount() == 3) {
      // Once shown, the field stays visible. options() passes its text only while it is visible.
      commandLineLabel.setVisible(true);
      commandLineArgsText.setVisible(true);
    }
  }

  public void onSeedRerollButtonClicked() {
    seedTextField.setText(String.valueOf(random.nextLong()));
  }

  public void onCloseButtonClicked() {
    onCloseButtonClickedListener.run();
  }

  public void onGenerateMapButtonClicked() {
    // Stays disabled until the generation future completes, on success or failure, so a second
    // click cannot start a parallel run.
    generateMapButton.setDisable(true);
    // A null or blank name counts as empty.
    String previous = previousMapName.getText() == null ? "" : previousMapName.getText().trim();
    // The name is reused only if the map service recognises it as a generated map. Any other text
    // is ignored, and a new map is generated from the options.
    var generation = !previous.isEmpty() && mapService.isGeneratedMap(previous)
        ? mapService.generateIfNotInstalled(previous)
        : mapGeneratorService.generateMap(options());
    // The future may complete off the FX thread, so all UI work is posted with runLater.
    generation.whenComplete((mapName, error) -> JavaFxUtil.runLater(() -> {
      generateMapButton.setDisable(false);
      if (error != null) {
        log.warn("Map generation failed", error);
        notificationService.addImmediateErrorNotification(error, "mapGenerator.generationFailed");
        return;
      }
      // Installed maps are reloaded before the callback receives the new map's name.
      mapService.loadInstalledMaps();
      onMapGenerated.accept(mapName);
      onCloseButtonClickedListener.run();
    }));
  }

  GeneratorOptions options() {
    boolean custom = customStyleCheckBox.isSelected();
    Long seed = null;
    // Without a fixed seed, the seed stays null.
    if (fixedSeedCheckBox.isSelected()) {
      try {
        seed = Long.parseLong(seedTextField.getText().trim());
      } catch (NumberFormatException e) {
        // Non-numeric text still gives a repeatable seed from its hash, e.g. "abc" always gives
        // 96354.
        seed = (long) seedTextField.getText().hashCode();
      }
    }
    // Only the active group is sent. With custom off, the preset styles are sent; with it on, the
    // four part lists and both density ranges. The other side becomes an empty list or null.
    // List.copyOf snapshots the checks, so later ticks do not change these options.
    return new GeneratorOptions(
        spawnCountSpinner.getValue(), numTeamsSpinner.getValue(), mapSizeSpinner.getValue(), seed,
        List.copyOf(symmetryCheckComboBox.getCheckModel().getCheckedItems()),
        custom ? List.of() : List.copyOf(mapStyleCheckComboBox.getCheckModel().getCheckedItems()),
        custom ? List.copyOf(terrainCheckComboBox.getCheckModel().getCheckedItems()) : List.of(),
        custom ? List.copyOf(biomeCheckComboBox.getCheckModel().getCheckedItems()) : List.of(),
        custom ? List.copyOf(resourcesCheckComboBox.getCheckModel().getCheckedItems()) : List.of(),
        custom ? List.copyOf(propsCheckComboBox.getCheckModel().getCheckedItems()) : List.of(),
        custom ? (float) resourcesDensitySlider.getLowValue() : null,
        custom ? (float) resourcesDensitySlider.getHighValue() : null,
        custom ? (float) reclaimDensitySlider.getLowValue() : null,
        custom ? (float) reclaimDensitySlider.getHighValue() : null,
        commandLineArgsText.isVisible() ? commandLineArgsText.getText() : null);
  }

  @Override
  public GridPane getRoot() {
    return generateMapRoot;
  }
}
