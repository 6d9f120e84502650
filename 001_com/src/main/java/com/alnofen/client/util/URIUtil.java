package com.alnofen.client.util;

public class URIUtil {
}
