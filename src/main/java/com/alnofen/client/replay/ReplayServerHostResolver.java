/*
 * Chooses the replay server host by opening TCP connections to the configured primary endpoint and
 * to a fallback endpoint when that one differs. openReplaySocket connects on the caller's thread
 * and returns the first socket that connects. resolveReplayServerHost answers from a cached host,
 * or starts a daemon thread that probes and caches the winner. A generation counter, raised by
 * reset, keeps a probe started before a reset from writing the cache.
 */
package com.alnofen.client.replay;

import com.alnofen.client.config.ClientProperties;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class ReplayServerHostResolver {

  private final ClientProperties clientProperties;
  /**
   * Read without locking; stays null until a background probe publishes a host or reset clears it.
   */
  private volatile String resolvedHost;
  private volatile Thread resolutionThread;
  /**
   * Each probe captures this value and publishes only if it is unchanged.
   */
  private final AtomicLong resolutionGeneration = new AtomicLong();

  /**
   * Tries the primary endpoint, then the fallback if it is distinct. The caller owns the returned
   * connected socket; null means neither endpoint connected.
   */
  @Nullable
  public Socket openReplaySocket() {
    ClientProperties.Replay cfg = clientProperties.getReplay();
    Socket socket = tryConnect(cfg.getRemoteHost(), cfg.getRemotePort());
    if (socket != null) {
      return socket;
    }

    if (hasDistinctFallback(cfg)) {
      socket = tryConnect(cfg.getHostFallback(), cfg.getPortFallback());
      if (socket != null) {
        return socket;
      }
    }
    return null;
  }

  /**
   * Returns the resolved live replay server host. This method never blocks: if the host is not
   * known yet, it starts resolution via {@link #preResolve()} and returns the configured primary
   * host.
   */
  public String resolveReplayServerHost() {
    String cached = this.resolvedHost;
    if (cached != null) {
      return cached;
    }
    // While a probe runs, callers get the primary host even if the fallback later wins.
    preResolve();
    return clientProperties.getReplay().getRemoteHost();
  }

  /**
   * Starts a background resolution attempt that picks the primary host if reachable, otherwise a
   * distinct reachable fallback. Safe to call multiple times.
   */
  public void preResolve() {
    if (this.resolvedHost != null) {
        return;
    }
    // The unlocked check skips the lock once resolved. The re-check under the lock catches a host
    // published meanwhile, and only one live thread is started however often this is called.
    synchronized (this) {
      if (this.resolvedHost != null) {
          return;
      }
      if (this.resolutionThread == null || !this.resolutionThread.isAlive()) {
          long generation = this.resolutionGeneration.get();
          this.resolutionThread = new Thread(() -> resolveInBackground(generation),
                  "replay-server-host-resolver");
          this.resolutionThread.setDaemon(true);
          this.resolutionThread.start();
      }
    }
  }

  /**
   * Raising the generation first makes a still-running probe's result ignored. Dropping the thread
   * reference lets preResolve start a new probe even while the old thread lives.
   */
  public void reset() {
    this.resolutionGeneration.incrementAndGet();
    this.resolvedHost = null;
    this.resolutionThread = null;
    preResolve();
  }

  private void resolveInBackground(long generation) {
    ClientProperties.Replay cfg = clientProperties.getReplay();
    String primary = cfg.getRemoteHost();
    int primaryPort = cfg.getRemotePort();
    String fallback = cfg.getHostFallback();
    Integer fallbackPort = cfg.getPortFallback();
    // Counts as distinct when the host or the port differs; the same host on another port
    // qualifies.
    boolean hasDistinctFallback = fallback != null && fallbackPort != null
        && (!primary.equals(fallback) || primaryPort != fallbackPort);

    if (isReachable(primary, primaryPort)) {
      publishResolvedHost(generation, primary, "Resolved live replay server to primary host `{}`");
    } else if (hasDistinctFallback && isReachable(fallback, fallbackPort)) {
      publishResolvedHost(
          generation, fallback, "Primary live replay server unreachable, using fallback host `{}`");
    } else if (this.resolutionGeneration.get() == generation) {
      this.resolvedHost = primary;
      log.warn("No live replay server reachable, keeping primary host `{}`", this.resolvedHost);
    }
  }

  private void publishResolvedHost(long generation, String host, String message) {
    if (this.resolutionGeneration.get() == generation) {
      this.resolvedHost = host;
      log.info(message, this.resolvedHost);
    }
  }

  /**
   * The probe socket is closed at once by try-with-resources; a failure while closing also counts
   * as unreachable.
   */
  private boolean isReachable(String host, int port) {
    try (var probe = tryConnect(host, port)) {
      return probe != null;
    } catch (IOException e) {
      return false;
    }
  }

  @VisibleForTesting
  String getResolvedHost() {
    return this.resolvedHost;
  }

  /**
   * Connects using the configured timeout; any I/O failure is logged with host and port and yields
   * null.
   */
  @Nullable
  private Socket tryConnect(String host, int port) {
    try {
      Socket s = new Socket();
      s.connect(
          new InetSocketAddress(host, port),
          clientProperties.getReplay().getConnectTimeoutMillis());
      return s;
    } catch (IOException e) {
      log.warn("Could not connect to replay server at `{}:{}`", host, port, e);
      return null;
    }
  }

  private boolean hasDistinctFallback(ClientProperties.Replay cfg) {
    return cfg.getHostFallback() != null && cfg.getPortFallback() != null
        && (!cfg.getRemoteHost().equals(cfg.getHostFallback())
            || cfg.getRemotePort() != cfg.getPortFallback());
  }
}
