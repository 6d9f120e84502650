package com.alnofen.client.fx;

public class IconButtonListCellController {
}
