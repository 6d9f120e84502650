package com.alnofen.client.util;

public class CookieCryptoUtil {
}
