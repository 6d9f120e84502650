package com.alnofen.client.ui.transitions;

public class CachedTransition {
}
