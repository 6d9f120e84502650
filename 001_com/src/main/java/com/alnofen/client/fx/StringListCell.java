package com.alnofen.client.fx;

public class StringListCell {
}
