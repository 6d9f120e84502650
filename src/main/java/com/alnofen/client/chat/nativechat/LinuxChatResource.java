/*
 * Serves one intercepted chat-origin request to CEF. processRequest starts an asynchronous fetch
 * through the supplied function and returns at once. The completion handler fills in the status,
 * content type and body under the object's lock, then calls callback.Continue. CEF then calls
 * getResponseHeaders, followed by readResponse until it returns false. For the entry path the HTML
 * gets BRIDGE inserted after "<head>". A failed entry load, or one without an HTML head, also runs
 * entryFailed.
 */
package com.alnofen.client.chat.nativechat;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

/** Streams one chat frontend resource into CEF. */
final class LinuxChatResource extends CefResourceHandlerAdapter {
  /**
   * Runs only in the top frame. It exposes window.chrome.webview, whose postMessage forwards the
   * stringified message through cefQuery and hides the page if the query fails. Incoming messages
   * are pushed through window.__gafReceive to every registered 'message' listener.
   */
  static final String BRIDGE = """
      <script>
      (() => {
        if (window !== window.top) return;
        const listeners = [];
        Object.defineProperty(window, '__gafReceive', {value: wire => {
          for (const listener of listeners) listener({data: wire});
        }});
        const bridge = Object.freeze({
          addEventListener: (type, listener) => { if(type === 'message') listeners.push(listener); },
          postMessage: wire => window.cefQuery({request: String(wire),
            onSuccess: () => {}, onFailure: () => { document.documentElement.style.visibility = 'hidden'; }})
        });
        window.chrome = window.chrome || {};
        Object.defineProperty(window.chrome, 'webview', {value: bridge});
      })();
      </script>
      """;
  private final URI uri;
  private final Function<URI, CompletableFuture<WebChatFrontend.Response>> fetch;
  private final Runnable entryFailed;
  private CompletableFuture<?> pending;
  private byte[] bytes;
  private int position;
  /**
   * These defaults describe an empty 404 plain-text response with no-store caching. That is what
   * CEF sees when the uri is null or the method is not GET.
   */
  private int status = 404;
  private String contentType = "text/plain";
  private String cacheControl = "no-store";
  private boolean cancelled;

  LinuxChatResource(URI uri, Runnable entryFailed) {
    this(uri, entryFailed, WebChatFrontend::fetch);
  }

  LinuxChatResource(URI uri, Runnable entryFailed,
      Function<URI, CompletableFuture<WebChatFrontend.Response>> fetch) {
    this.uri = uri;
    this.entryFailed = entryFailed;
    this.fetch = fetch;
  }

  @Override
  public synchronized boolean processRequest(CefRequest request, CefCallback callback) {
    if (uri == null || !request.getMethod().equals("GET")) {
      callback.Continue();
      return true;
    }
    CompletableFuture<WebChatFrontend.Response> loading = fetch.apply(uri);
    pending = loading;
    loading.whenComplete((response, error) -> {
      boolean failed;
      synchronized (this) {
        // After cancel, the handler changes no fields and calls neither the callback nor
        // entryFailed.
        if (cancelled) return;
        boolean entry = uri.getPath().equals(LinuxChatPolicy.ENTRY_PATH);
        // A fetch error becomes 502; otherwise the frontend's status is kept.
        status = error == null ? response.status() : 502;
        if (status == 200) {
          contentType = response.contentType();
          cacheControl = response.cacheControl();
          bytes = response.body();
          if (entry) {
            String html = new String(bytes, StandardCharsets.UTF_8);
            // Every "<head>" occurrence gets the script appended. An entry response that is not
            // exactly "text/html", or has no "<head>", is turned into a 502.
            if (contentType.equals("text/html") && html.contains("<head>"))
              bytes = html.replace("<head>", "<head>" + BRIDGE).getBytes(StandardCharsets.UTF_8);
            else
              status = 502;
          }
        }
        failed = entry && status != 200;
        // Any non-200 outcome drops the body, so getResponseHeaders reports a length of 0.
        if (status != 200) bytes = null;
      }
      // Continue and entryFailed are called after the lock is released.
      callback.Continue();
      if (failed) entryFailed.run();
    });
    return true;
  }

  @Override
  public synchronized void getResponseHeaders(CefResponse response, IntRef responseLength,
      StringRef redirectUrl) {
    response.setStatus(status);
    response.setStatusText(status == 200 ? "OK" : "Frontend unavailable");
    response.setMimeType(contentType);
    response.setHeaderMap(Map.of(
        "Cross-Origin-Opener-Policy", "same-origin",
        "Cross-Origin-Embedder-Policy", "require-corp",
        "X-Content-Type-Options", "nosniff",
        "Referrer-Policy", "no-referrer",
        "Cache-Control", cacheControl));
    responseLength.set(bytes == null ? 0 : bytes.length);
  }

  @Override
  public synchronized boolean readResponse(byte[] data, int maximum, IntRef read,
      CefCallback callback) {
    // Each call copies the smallest of the remaining bytes, maximum and the buffer length. For
    // example, a 100000-byte body with maximum 65536 takes two reads (65536, then 34464), and the
    // third call returns false.
    int count = bytes == null ? 0 : Math.min(bytes.length - position,
        Math.min(maximum, data.length));
    if (count <= 0) {
      read.set(0);
      bytes = null;
      return false;
    }
    System.arraycopy(bytes, position, data, 0, count);
    position += count;
    read.set(count);
    return true;
  }

  @Override public synchronized void cancel() {
    cancelled = true;
    bytes = null;
    // The cancelled flag set above makes the fetch's completion handler return early even if it
    // still runs.
    if (pending != null) pending.cancel(true);
  }
}
