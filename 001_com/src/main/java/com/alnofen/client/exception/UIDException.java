package com.alnofen.client.exception;

public class UIDException {
}
