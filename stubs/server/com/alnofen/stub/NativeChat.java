/*
 * Stand-in for the native chat's servers: the chat page (/_gaf/embedded/v1/, a plain page speaking
 * the host's GAFWEB/1 bridge instead of the real chat front end), its messages (GET
 * /_gaf/embedded/v1/messages?from=&text=, as the host forwards only GETs; kept in memory and
 * printed), the authorization server's login
 * challenge (/_gaf/embedded/v1/authorize, which the page asks for the authorization the host then
 * confirms) and the hand-off endpoint (POST https://127.0.0.1:18083/chat/auth/handoff, the local
 * endpoint the client pins with a self-signed certificate). The certificate is made with the JDK's
 * keytool at start; its PEM file (standin.chatCertificate, default <tmp>/gap-standin-chat/certificate.pem)
 * is what the client's gaf.experimental.native-chat-handoff-certificate names.
 */
package com.alnofen.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class NativeChat {

  static final String PAGE_PATH = "/_gaf/embedded/v1/";
  /** The callback of the client's local chat server, which the host requires in the authorization. */
  private static final String CALLBACK = "http://127.0.0.1:18081/upstream/callback/01K6QGAF000000000000000001";
  private static final String AUTHORIZATION = "https://hydra.service-ru.example/oauth2/auth";
  private static final String TOKEN = "[A-Za-z0-9_-]{16,512}";
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * The chat page: says HELLO over the bridge, answers the bootstrap with ready, asks the stand-in
   * for a login challenge, sends the hand-off, and on its result reports itself authenticated.
   * Host commands that follow are listed on the page; a message typed there goes to the stand-in.
   */
  private static final String PAGE = """
      <!DOCTYPE html>
      <html><head><meta charset="utf-8"><title>Chat</title></head>
      <body style="font-family: sans-serif; background: #16161a; color: #ddd">
      <h2>Chat</h2><p id="status">Connecting</p><ul id="events"></ul>
      <form id="say" hidden><input id="text" size="60"> <button>Send</button></form><ul id="messages"></ul>
      <script>
      (function () {
        var boot = null;
        function show(text) { document.getElementById('status').textContent = text; }
        function note(text) { var li = document.createElement('li'); li.textContent = text; document.getElementById('events').appendChild(li); }
        function send(wire) { window.chrome.webview.postMessage(wire); }
        function messages(query) {
          fetch('messages' + query).then(function (response) { return response.json(); }).then(function (list) {
            var ul = document.getElementById('messages'); ul.textContent = '';
            list.forEach(function (text) { var li = document.createElement('li'); li.textContent = text; ul.appendChild(li); });
          });
        }
        function frame(value) { send('GAFCHAT/1 ' + JSON.stringify(value)); }
        function base64url(bytes) {
          return btoa(String.fromCharCode.apply(null, new Uint8Array(bytes))).replace(/\\+/g, '-').replace(/\\//g, '_').replace(/=+$/, '');
        }
        function random() { var bytes = new Uint8Array(32); crypto.getRandomValues(bytes); return base64url(bytes); }
        function handoff() {
          var state = random(), verifier = random();
          crypto.subtle.digest('SHA-256', new TextEncoder().encode(verifier)).then(function (digest) {
            var codeChallenge = base64url(digest);
            return fetch('authorize?state=' + state + '&code_challenge=' + codeChallenge).then(function (response) {
              if (!response.ok) throw new Error('authorize: ' + response.status);
              return response.json();
            }).then(function (login) {
              show('Confirming sign-in');
              frame({type: 'handoff', capability: boot.capability, challenge: login.challenge, state: state,
                codeChallenge: codeChallenge, authorization: login.authorization});
            });
          }).catch(function (error) { show('Sign-in failed: ' + error.message); });
        }
        document.getElementById('say').onsubmit = function (event) {
          event.preventDefault();
          var text = document.getElementById('text');
          messages('?from=' + encodeURIComponent(boot.userId) + '&text=' + encodeURIComponent(text.value));
          text.value = '';
        };
        window.chrome.webview.addEventListener('message', function (event) {
          var wire = event.data;
          if (wire.indexOf('GAFCHAT/1 ') !== 0) return;
          var message = JSON.parse(wire.substring(10));
          if (message.type === 'bootstrap') {
            boot = message;
            frame({type: 'ready', capability: boot.capability});
            handoff();
          } else if (message.type === 'handoff-result') {
            frame({type: 'authenticated', capability: boot.capability, userId: boot.userId, homeserver: boot.homeserver});
            show('Signed in as ' + boot.userId + ' on ' + boot.homeserver);
            document.getElementById('say').hidden = false; messages('');
          } else {
            note(message.type + (message.playerId ? ' ' + message.playerId : '') + (message.roomId ? ' ' + message.roomId : ''));
          }
        });
        send('GAFWEB/1 HELLO');
      })();
      </script>
      </body></html>
      """;

  private record Pending(String state, String codeChallenge, String authorization) {}

  /** Login challenges handed to the page, waiting for the host's hand-off. */
  private final Map<String, Pending> pending = new ConcurrentHashMap<>();
  /** The messages typed on the page, oldest first. */
  private final List<String> messages = new CopyOnWriteArrayList<>();

  /** The page, its messages and the login challenge, on the stand-in's HTTP server. */
  void handlePage(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (path.equals(PAGE_PATH)) {
      Http.sendText(exchange, 200, "text/html", PAGE);
    } else if (path.equals(PAGE_PATH + "authorize")) {
      Map<String, List<String>> query = Http.query(exchange);
      String state = Http.first(query, "state");
      String codeChallenge = Http.first(query, "code_challenge");
      if (state == null || !state.matches(TOKEN) || codeChallenge == null || !codeChallenge.matches("[A-Za-z0-9_-]{43}")) {
        throw new Http.Failure(400, "state and code_challenge are required");
      }
      String challenge = random();
      String authorization = AUTHORIZATION + "?client_id=gaf-chat-m2&redirect_uri=" + URLEncoder.encode(CALLBACK, StandardCharsets.UTF_8)
          + "&response_type=code&scope=openid%20profile&code_challenge_method=S256&code_challenge=" + codeChallenge + "&state=" + state;
      pending.put(challenge, new Pending(state, codeChallenge, authorization));
      Http.sendJson(exchange, 200, Map.of("challenge", challenge, "authorization", authorization));
    } else if (path.equals(PAGE_PATH + "messages")) {
      Map<String, List<String>> query = Http.query(exchange);
      String text = Http.first(query, "text");
      if (text != null && !text.isBlank()) {
        messages.add(Http.first(query, "from") + ": " + text.strip());
        System.out.println("Stand-in: native chat message " + messages.getLast());
      }
      Http.sendJson(exchange, 200, messages);
    } else {
      throw new Http.Failure(404, "No such path " + path);
    }
  }

  /** Confirms a login challenge for the player whose access token comes with it. */
  void handleHandoff(HttpExchange exchange) throws IOException {
    if (!"POST".equals(exchange.getRequestMethod()) || !"/chat/auth/handoff".equals(exchange.getRequestURI().getPath())) {
      throw new Http.Failure(404, "No such path");
    }
    TokenRegistry.Grant grant = Http.bearer(exchange).flatMap(TokenRegistry::verify)
        .orElseThrow(() -> new Http.Failure(401, "A valid access token is required"));
    JsonNode body = Http.JSON.readTree(Http.body(exchange));
    Pending login = pending.remove(body.path("challenge").asText(""));
    if (login == null || !login.state().equals(body.path("state").asText()) || !login.codeChallenge().equals(body.path("codeChallenge").asText())) {
      throw new Http.Failure(403, "Unknown or mismatched login challenge");
    }
    Http.sendJson(exchange, 200, Map.of("playerId", grant.playerId(), "redirectTo", login.authorization() + "&login_verifier=" + random()));
  }

  /**
   * Starts the hand-off endpoint over HTTPS with a fresh self-signed certificate for 127.0.0.1 and
   * writes the certificate where the client reads it. Returns null (and says why) when it can't.
   */
  HttpsServer startHandoff(String host, int port, Path certificate, Executor executor) {
    HttpsServer server = null;
    try {
      // Bound first, so a second stand-in on this machine leaves the first one's certificate alone.
      server = HttpsServer.create(new InetSocketAddress(host, port), 16);
      Files.createDirectories(certificate.toAbsolutePath().getParent());
      Path keystore = certificate.resolveSibling("handoff.p12");
      Files.deleteIfExists(keystore);
      char[] password = random().toCharArray();
      String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
      keytool(keytool, "-genkeypair", "-alias", "handoff", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
          "-dname", "CN=" + host, "-ext", "SAN=ip:" + host, "-storetype", "PKCS12", "-keystore", keystore.toString(),
          "-storepass", new String(password));
      keytool(keytool, "-exportcert", "-rfc", "-alias", "handoff", "-keystore", keystore.toString(),
          "-storepass", new String(password), "-file", certificate.toString());
      KeyStore store = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(keystore)) {
        store.load(in, password);
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, password);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      server.setHttpsConfigurator(new HttpsConfigurator(context));
      server.createContext("/", GameServerStandIn.guarded(this::handleHandoff));
      server.setExecutor(executor);
      server.start();
      return server;
    } catch (IOException | java.security.GeneralSecurityException | InterruptedException e) {
      System.err.println("Stand-in: no native chat hand-off endpoint on " + host + ":" + port + ": " + e);
      if (server != null) {
        server.stop(0);
      }
      return null;
    }
  }

  private static void keytool(String... command) throws IOException, InterruptedException {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException("keytool failed: " + output.strip());
    }
  }

  private static String random() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }
}
