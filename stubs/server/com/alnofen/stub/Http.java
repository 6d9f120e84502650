/*
 * Stand-in for the game's servers: small HTTP helpers of the stand-in's endpoints (query and form
 * parsing, multipart bodies, answers).
 */
package com.alnofen.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

final class Http {

  static final ObjectMapper JSON = new ObjectMapper();

  /** One part of a multipart/form-data body. */
  record Part(String name, String filename, String contentType, byte[] content) {
    String text() {
      return new String(content, StandardCharsets.UTF_8);
    }
  }

  private Http() {
  }

  /** Thrown by a handler to answer with a status and a message. */
  static final class Failure extends RuntimeException {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  static Map<String, List<String>> parseForm(String raw) {
    Map<String, List<String>> result = new LinkedHashMap<>();
    if (raw == null || raw.isEmpty()) {
      return result;
    }
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) {
        continue;
      }
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      result.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }
    return result;
  }

  static Map<String, List<String>> query(HttpExchange exchange) {
    return parseForm(exchange.getRequestURI().getRawQuery());
  }

  static String first(Map<String, List<String>> params, String key) {
    List<String> values = params.get(key);
    return values == null || values.isEmpty() ? null : values.getFirst();
  }

  static byte[] body(HttpExchange exchange) throws IOException {
    return exchange.getRequestBody().readAllBytes();
  }

  static Optional<String> bearer(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
      return Optional.empty();
    }
    return Optional.of(header.substring(7).trim());
  }

  static void send(HttpExchange exchange, int status, String contentType, byte[] content) throws IOException {
    if (contentType != null) {
      exchange.getResponseHeaders().set("Content-Type", contentType);
    }
    boolean empty = content == null || content.length == 0 || status == 204 || "HEAD".equals(exchange.getRequestMethod());
    // A length of -1 tells HttpServer that no body follows; HEAD and 204 answers must not carry
    // one.
    exchange.sendResponseHeaders(status, empty ? -1 : content.length);
    if (!empty) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(content);
      }
    }
    exchange.close();
  }

  static void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
    send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
  }

  static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
    send(exchange, status, "application/json", JSON.writeValueAsBytes(value));
  }

  static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().set("Location", location);
    send(exchange, 302, null, null);
  }

  /** The parts of a multipart/form-data request. */
  static List<Part> multipart(HttpExchange exchange) throws IOException {
    String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
    if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
      throw new Failure(415, "Expected a multipart/form-data body");
    }
    String boundary = null;
    for (String param : contentType.split(";")) {
      String trimmed = param.trim();
      if (trimmed.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
        boundary = trimmed.substring(9).replace("\"", "");
      }
    }
    if (boundary == null) {
      throw new Failure(400, "The multipart body has no boundary");
    }
    byte[] body = body(exchange);
    byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    List<Part> parts = new ArrayList<>();
    int start = indexOf(body, delimiter, 0);
    while (start >= 0) {
      int headerStart = start + delimiter.length;
      if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
        break;
      }
      headerStart += 2;
      int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
      int next = indexOf(body, delimiter, headerStart);
      if (headerEnd < 0 || next < 0) {
        break;
      }
      String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
      // Backs up over the CRLF that precedes each delimiter, so it is not counted as part content.
      int contentEnd = next - 2;
      byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
      String name = null;
      String filename = null;
      String partType = null;
      for (String line : headers.split("\r\n")) {
        String lower = line.toLowerCase(Locale.ROOT);
        if (lower.startsWith("content-disposition:")) {
          name = headerParam(line, "name");
          filename = headerParam(line, "filename");
        } else if (lower.startsWith("content-type:")) {
          partType = line.substring(13).trim();
        }
      }
      parts.add(new Part(name, filename, partType, content));
      start = next;
    }
    return parts;
  }

  static Optional<Part> part(List<Part> parts, String name) {
    return parts.stream().filter(part -> name.equals(part.name())).findFirst();
  }

  private static String headerParam(String header, String param) {
    for (String piece : header.split(";")) {
      String trimmed = piece.trim();
      if (trimmed.startsWith(param + "=")) {
        return trimmed.substring(param.length() + 1).replace("\"", "");
      }
    }
    return null;
  }

  private static int indexOf(byte[] data, byte[] pattern, int from) {
    outer:
    for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
      for (int j = 0; j < pattern.length; j++) {
        if (data[i + j] != pattern[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}
