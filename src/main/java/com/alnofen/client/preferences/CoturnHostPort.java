package com.alnofen.client.preferences;

/** A coturn host and port. */
public record CoturnHostPort(String host, Integer port) {}
