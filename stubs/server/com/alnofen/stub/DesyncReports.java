/*
 * Stand-in for the game's desync report collector: POST /desync-reports?name=N stores the body
 * (the client's zipped report) under its name, GET /desync-reports/N gives it back.
 */
package com.alnofen.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class DesyncReports {

  private final Map<String, byte[]> reports = new ConcurrentHashMap<>();

  void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().replaceFirst("^/desync-reports/?", "");
    if ("POST".equals(exchange.getRequestMethod()) && path.isEmpty()) {
      String name = Http.first(Http.query(exchange), "name");
      if (name == null || name.isBlank()) {
        throw new Http.Failure(400, "The report needs a name");
      }
      reports.put(name, Http.body(exchange));
      Http.sendJson(exchange, 201, Map.of("name", name));
    } else if ("GET".equals(exchange.getRequestMethod()) && reports.containsKey(path)) {
      Http.send(exchange, 200, "application/zip", reports.get(path));
    } else {
      throw new Http.Failure(404, "No desync report " + path);
    }
  }
}
