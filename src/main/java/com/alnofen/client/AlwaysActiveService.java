package com.alnofen.client;

/**
 * Marker interface for services.
 */
public interface AlwaysActiveService {
}
