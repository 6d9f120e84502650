/*
 * Sends a desync report zip with one asynchronous HTTP POST, waits for it, and turns every ending
 * other than a 2xx status into an IOException. The pending request is kept in a volatile field so
 * that cancel, called from another thread, can reach it; upload clears the field whenever it
 * returns.
 */
package com.alnofen.client.diagnostics;

import com.alnofen.client.config.ClientProperties;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import lombok.RequiredArgsConstructor;

/**
 * Uploads one desync report archive with an HTTP POST to the address of the setting
 * {@code faf-client.desync-report-url} (the report's name is appended as the "name" query parameter).
 * Without that setting nothing is sent and the report stays in the outbox. {@link #cancel()}
 * aborts the upload in flight.
 */
@RequiredArgsConstructor
class DesyncReportTransport {

  /**
   * Serves both as the request timeout and as the limit on how long upload waits for the response
   * future.
   */
  private static final Duration TIMEOUT = Duration.ofMinutes(2);

  private final ClientProperties clientProperties;
  /**
   * Connecting alone may take at most 20 seconds, apart from the two-minute limit on the whole
   * request.
   */
  private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
  private volatile CompletableFuture<HttpResponse<Void>> inFlight;

  void upload(Path payload, String name, BooleanSupplier allowed) throws IOException {
    String target = clientProperties.getDesyncReportUrl();
    // The address is checked before the allowed supplier, so no request is built unless both
    // checks pass.
    if (target == null || target.isBlank()) {
      throw new IOException("No desync report address is configured");
    }
    if (!allowed.getAsBoolean()) {
      throw new IOException("Desync report upload is not allowed now");
    }
    // The name goes in as a query parameter, joined with & when the address already has a query
    // and with ? otherwise; URLEncoder sends a name "a b" as a+b.
    HttpRequest request = HttpRequest.newBuilder(URI.create(target + (target.contains("?") ? "&" : "?") + "name="
            + URLEncoder.encode(name, StandardCharsets.UTF_8)))
        .timeout(TIMEOUT)
        .header("Content-Type", "application/zip")
        .POST(HttpRequest.BodyPublishers.ofFile(payload))
        .build();
    CompletableFuture<HttpResponse<Void>> upload = http.sendAsync(request, HttpResponse.BodyHandlers.discarding());
    // The field is set only after sendAsync returns, so a cancel that comes earlier finds nothing
    // to stop.
    inFlight = upload;
    try {
      int status = upload.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS).statusCode();
      // Integer division keeps the hundreds digit: 204 gives 2 and passes, 302 gives 3 and fails.
      if (status / 100 != 2) {
        throw new IOException("Desync report upload failed with HTTP " + status);
      }
    } catch (CancellationException | TimeoutException e) {
      throw new IOException("Desync report upload stopped", e);
    } catch (ExecutionException e) {
      throw new IOException("Desync report upload failed", e.getCause());
    } catch (InterruptedException e) {
      // Restores the thread's interrupt flag before wrapping, so callers further up can still see
      // it.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted during the desync report upload", e);
    } finally {
      inFlight = null;
    }
  }

  void cancel() {
    CompletableFuture<HttpResponse<Void>> upload = inFlight;
    if (upload != null) {
      // Cancelling the future makes the waiting get in upload throw CancellationException, which
      // upload reports as "upload stopped".
      upload.cancel(true);
    }
  }
}
