/*
 * Holds the main window's appearance settings as JavaFX properties: the five Ethereal colour
 * strings with their font and outline options, the sidebar and panel states, the background image
 * with its opacity, and the start view. Each value has a getter and setter for JSON reading and
 * writing, and a property accessor that the settings window binds its controls to. The two lists
 * expose only a getter and are changed in place. Every field starts with a default, so a value
 * missing from the saved file keeps it.
 */
package com.alnofen.client.preferences;

import com.alnofen.client.main.event.NavigationItem;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** Main window settings, the Ethereal layout's colours and sidebar state. */
public class WindowPrefs {

  /**
   * Colour strings written by JavaFxUtil.toPreferenceHex. Null or blank means the theme colour,
   * and SettingsController.ColorRole also falls back to that colour for text Color.web cannot
   * parse.
   */
  private final StringProperty etherealPanelColor = new SimpleStringProperty();
  private final StringProperty etherealTextColor = new SimpleStringProperty();
  private final StringProperty etherealPlaySurfaceColor = new SimpleStringProperty();
  private final StringProperty etherealWindowBackdropColor = new SimpleStringProperty();
  private final StringProperty etherealAccentColor = new SimpleStringProperty();
  /**
   * Null by default; the settings window sets it from the text colour dialog's result.
   */
  private final StringProperty etherealTextFontFamily = new SimpleStringProperty();
  private final BooleanProperty etherealTextOutlineEnabled = new SimpleBooleanProperty(false);
  /**
   * Outline width, paired with the flag above; it defaults to 1.0 while the outline itself starts
   * switched off.
   */
  private final DoubleProperty etherealTextOutlineWidth = new SimpleDoubleProperty(1.0);
  /**
   * Both sidebar sections start expanded.
   */
  private final BooleanProperty etherealSidebarPlaySectionExpanded = new SimpleBooleanProperty(true);
  private final BooleanProperty etherealSidebarReplaySectionExpanded = new SimpleBooleanProperty(true);
  /**
   * Both lists start empty and have only a getter, so the same list objects are kept for the life
   * of the preferences and edited in place.
   */
  private final ObservableList<String> etherealSidebarNavBlockOrder = FXCollections.observableArrayList();
  private final ObservableList<String> colorPickerRecentColors = FXCollections.observableArrayList();
  /**
   * The absolute path text of the chosen image, or null for none; onUseNoBackgroundImage writes
   * the null.
   */
  private final StringProperty backgroundImagePath = new SimpleStringProperty();
  /**
   * Kept apart from the path, so switching this off keeps the chosen image for later; it starts
   * off.
   */
  private final BooleanProperty backgroundImageEnabled = new SimpleBooleanProperty(false);
  /**
   * Both side panels start undocked.
   */
  private final BooleanProperty profilePanelDocked = new SimpleBooleanProperty(false);
  private final BooleanProperty optionsPanelDocked = new SimpleBooleanProperty(false);
  private final BooleanProperty etherealTextColorDialogTypoExpanded = new SimpleBooleanProperty(false);

  /**
   * Every scalar value follows the same triple: the getter and setter read and write the current
   * value, and the Property accessor returns the property itself for bidirectional binding and
   * listeners.
   */
  public String getEtherealPanelColor() { return etherealPanelColor.get(); }
  public void setEtherealPanelColor(String value) { etherealPanelColor.set(value); }
  public StringProperty etherealPanelColorProperty() { return etherealPanelColor; }
  public String getEtherealTextColor() { return etherealTextColor.get(); }
  public void setEtherealTextColor(String value) { etherealTextColor.set(value); }
  public StringProperty etherealTextColorProperty() { return etherealTextColor; }
  public String getEtherealPlaySurfaceColor() { return etherealPlaySurfaceColor.get(); }
  public void setEtherealPlaySurfaceColor(String value) { etherealPlaySurfaceColor.set(value); }
  public StringProperty etherealPlaySurfaceColorProperty() { return etherealPlaySurfaceColor; }
  public String getEtherealWindowBackdropColor() { return etherealWindowBackdropColor.get(); }
  public void setEtherealWindowBackdropColor(String value) { etherealWindowBackdropColor.set(value); }
  public StringProperty etherealWindowBackdropColorProperty() { return etherealWindowBackdropColor; }
  public String getEtherealAccentColor() { return etherealAccentColor.get(); }
  public void setEtherealAccentColor(String value) { etherealAccentColor.set(value); }
  public StringProperty etherealAccentColorProperty() { return etherealAccentColor; }
  public String getEtherealTextFontFamily() { return etherealTextFontFamily.get(); }
  public void setEtherealTextFontFamily(String value) { etherealTextFontFamily.set(value); }
  public StringProperty etherealTextFontFamilyProperty() { return etherealTextFontFamily; }
  public boolean isEtherealTextOutlineEnabled() { return etherealTextOutlineEnabled.get(); }
  public void setEtherealTextOutlineEnabled(boolean value) { etherealTextOutlineEnabled.set(value); }
  public BooleanProperty etherealTextOutlineEnabledProperty() { return etherealTextOutlineEnabled; }
  public double getEtherealTextOutlineWidth() { return etherealTextOutlineWidth.get(); }
  public void setEtherealTextOutlineWidth(double value) { etherealTextOutlineWidth.set(value); }
  public DoubleProperty etherealTextOutlineWidthProperty() { return etherealTextOutlineWidth; }
  public boolean getEtherealSidebarPlaySectionExpanded() { return etherealSidebarPlaySectionExpanded.get(); }
  public void setEtherealSidebarPlaySectionExpanded(boolean value) { etherealSidebarPlaySectionExpanded.set(value); }
  public BooleanProperty etherealSidebarPlaySectionExpandedProperty() { return etherealSidebarPlaySectionExpanded; }
  public boolean getEtherealSidebarReplaySectionExpanded() { return etherealSidebarReplaySectionExpanded.get(); }
  public void setEtherealSidebarReplaySectionExpanded(boolean value) { etherealSidebarReplaySectionExpanded.set(value); }
  public BooleanProperty etherealSidebarReplaySectionExpandedProperty() { return etherealSidebarReplaySectionExpanded; }
  public ObservableList<String> getEtherealSidebarNavBlockOrder() { return etherealSidebarNavBlockOrder; }
  public ObservableList<String> getColorPickerRecentColors() { return colorPickerRecentColors; }
  public String getBackgroundImagePath() { return backgroundImagePath.get(); }
  public void setBackgroundImagePath(String value) { backgroundImagePath.set(value); }
  public StringProperty backgroundImagePathProperty() { return backgroundImagePath; }
  public boolean getBackgroundImageEnabled() { return backgroundImageEnabled.get(); }
  public void setBackgroundImageEnabled(boolean value) { backgroundImageEnabled.set(value); }
  public BooleanProperty backgroundImageEnabledProperty() { return backgroundImageEnabled; }
  public boolean getProfilePanelDocked() { return profilePanelDocked.get(); }
  public void setProfilePanelDocked(boolean value) { profilePanelDocked.set(value); }
  public BooleanProperty profilePanelDockedProperty() { return profilePanelDocked; }
  public boolean getOptionsPanelDocked() { return optionsPanelDocked.get(); }
  public void setOptionsPanelDocked(boolean value) { optionsPanelDocked.set(value); }
  public BooleanProperty optionsPanelDockedProperty() { return optionsPanelDocked; }
  public boolean getEtherealTextColorDialogTypoExpanded() { return etherealTextColorDialogTypoExpanded.get(); }
  public void setEtherealTextColorDialogTypoExpanded(boolean value) { etherealTextColorDialogTypoExpanded.set(value); }
  public BooleanProperty etherealTextColorDialogTypoExpandedProperty() { return etherealTextColorDialogTypoExpanded; }

  // Appearance and start view chosen in the settings window.
  private final DoubleProperty backgroundImageOpacity = new SimpleDoubleProperty(1.0);
  /**
   * Stored as a share from 0 to 1 with 1.0 as the default; the settings slider shows it times 100,
   * so 0.4 appears as 40%.
   */
  public double getBackgroundImageOpacity() { return backgroundImageOpacity.get(); }
  public void setBackgroundImageOpacity(double value) { backgroundImageOpacity.set(value); }
  public DoubleProperty backgroundImageOpacityProperty() { return backgroundImageOpacity; }
  /**
   * Null by default; the settings window offers only the items
   * ModeratorService.allowedStartNavigationItems returns.
   */
  private final ObjectProperty<NavigationItem> navigationItem = new SimpleObjectProperty<>();
  public NavigationItem getNavigationItem() { return navigationItem.get(); }
  public void setNavigationItem(NavigationItem value) { navigationItem.set(value); }
  public ObjectProperty<NavigationItem> navigationItemProperty() { return navigationItem; }
}
