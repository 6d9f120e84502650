package com.alnofen.client.io;

public class ChecksumMismatchException {
}
