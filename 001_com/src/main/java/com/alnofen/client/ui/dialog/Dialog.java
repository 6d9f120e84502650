package com.alnofen.client.ui.dialog;

public class Dialog {
}
