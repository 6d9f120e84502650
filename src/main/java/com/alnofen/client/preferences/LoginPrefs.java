/*
 * Sign-in settings: last server, saved name and password text, the answer to the save prompt,
 * refresh token and the remember-me flag. Each is a JavaFX property with plain getter and setter.
 * The strings start null and the flag false, so nothing is stored until the sign-in code sets it.
 */
package com.alnofen.client.preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Sign-in settings. */
public class LoginPrefs {

  /**
   * A primitive int, so it starts at 0 rather than null.
   */
  private final IntegerProperty lastServer = new SimpleIntegerProperty(0);
  private final StringProperty savedUsername = new SimpleStringProperty();
  /**
   * Stored exactly as the caller passes it; no conversion happens here.
   */
  private final StringProperty savedPasswordEnc = new SimpleStringProperty();
  /**
   * Free text with no default; nothing here limits its values.
   */
  private final StringProperty savePromptDecision = new SimpleStringProperty();
  private final StringProperty refreshToken = new SimpleStringProperty();
  /**
   * Starts false, so nothing is remembered unless the user opts in.
   */
  private final BooleanProperty rememberMe = new SimpleBooleanProperty(false);

  public int getLastServer() { return lastServer.get(); }
  public void setLastServer(int value) { lastServer.set(value); }
  public IntegerProperty lastServerProperty() { return lastServer; }
  public String getSavedUsername() { return savedUsername.get(); }
  public void setSavedUsername(String value) { savedUsername.set(value); }
  public StringProperty savedUsernameProperty() { return savedUsername; }
  public String getSavedPasswordEnc() { return savedPasswordEnc.get(); }
  public void setSavedPasswordEnc(String value) { savedPasswordEnc.set(value); }
  public StringProperty savedPasswordEncProperty() { return savedPasswordEnc; }
  public String getSavePromptDecision() { return savePromptDecision.get(); }
  public void setSavePromptDecision(String value) { savePromptDecision.set(value); }
  public StringProperty savePromptDecisionProperty() { return savePromptDecision; }
  public String getRefreshToken() { return refreshToken.get(); }
  public void setRefreshToken(String value) { refreshToken.set(value); }
  public StringProperty refreshTokenProperty() { return refreshToken; }
  public boolean isRememberMe() { return rememberMe.get(); }
  public void setRememberMe(boolean value) { rememberMe.set(value); }
  public BooleanProperty rememberMeProperty() { return rememberMe; }
}
