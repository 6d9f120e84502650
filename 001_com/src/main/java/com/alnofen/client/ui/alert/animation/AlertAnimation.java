package com.alnofen.client.ui.alert.animation;

public class AlertAnimation {
}
