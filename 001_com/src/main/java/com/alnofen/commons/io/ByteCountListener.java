package com.alnofen.commons.io;

public class ByteCountListener {
}
