package com.alnofen.client.config;

public class ClientProperties {
}
