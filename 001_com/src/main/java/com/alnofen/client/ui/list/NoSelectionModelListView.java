package com.alnofen.client.ui.list;

public class NoSelectionModelListView {
}
