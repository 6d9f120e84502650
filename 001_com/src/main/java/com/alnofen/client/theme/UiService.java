package com.alnofen.client.theme;

public class UiService {
}
