package com.alnofen.client.logging;

public class LoggingService {
}
