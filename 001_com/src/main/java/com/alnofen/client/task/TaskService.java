package com.alnofen.client.task;

public class TaskService {
}
