package com.alnofen.client.update;

public class Version {
}
