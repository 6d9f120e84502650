package com.alnofen.client.task;

public class ResourceLocks {
}
