package com.alnofen.client.fx;

public class IconButtonListCell {
}
