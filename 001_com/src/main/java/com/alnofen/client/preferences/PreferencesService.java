package com.alnofen.client.preferences;

public class PreferencesService {
}
