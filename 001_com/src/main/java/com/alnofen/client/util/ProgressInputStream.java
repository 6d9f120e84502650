package com.alnofen.client.util;

public class ProgressInputStream {
}
