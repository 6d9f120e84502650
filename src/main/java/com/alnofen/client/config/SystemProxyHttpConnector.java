/*
 * Sends reactive HTTP requests through whichever proxy the JVM's system ProxySelector chooses for
 * each target URI. On each subscription it asks the selector, takes the first choice, and either
 * uses the wrapped Reactor Netty client as it is or derives a copy set up for an HTTP or SOCKS5
 * proxy. It then delegates to a ReactorClientHttpConnector built on that client.
 */
package com.alnofen.client.config;

import io.netty.resolver.NoopAddressResolverGroup;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.ClientHttpRequest;
import org.springframework.http.client.reactive.ClientHttpResponse;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.ProxyProvider;

public final class SystemProxyHttpConnector implements ClientHttpConnector {

  private final HttpClient client;
  private final Supplier<ProxySelector> selector;

  /**
   * The default selector is fetched anew for each request, so a later ProxySelector.setDefault
   * also takes effect here.
   */
  public SystemProxyHttpConnector(HttpClient httpClient) {
    this(httpClient, ProxySelector::getDefault);
  }

  SystemProxyHttpConnector(HttpClient httpClient, Supplier<ProxySelector> proxySelectorSupplier) {
    this.client = httpClient;
    this.selector = proxySelectorSupplier;
  }

  @Override
  public Mono<ClientHttpResponse> connect(HttpMethod method, URI uri, Function<? super ClientHttpRequest, Mono<Void>> requestCallback) {
    // Deferring runs the proxy lookup at subscription time, so a retried request asks the selector
    // again.
    return Mono.defer(() -> {
      ProxySelector current = this.selector.get();
      List<Proxy> proxies = current == null ? List.of(Proxy.NO_PROXY) : current.select(uri);
      // Only the first proxy is used; a null selector or an empty list means a direct connection.
      Proxy proxy = proxies.isEmpty() ? Proxy.NO_PROXY : proxies.get(0);

      HttpClient transport = this.client;
      if (proxy.type() != Proxy.Type.DIRECT) {
        SocketAddress address = proxy.address();
        // A proxy address that is not an InetSocketAddress fails the returned Mono rather than
        // throwing.
        if (!(address instanceof InetSocketAddress socketAddress)) {
          return Mono.error(new IllegalArgumentException("Unsupported system proxy address"));
        }

        // Any type other than HTTP, which here means SOCKS, maps to SOCKS5.
        ProxyProvider.Proxy transportProxy = proxy.type() == Proxy.Type.HTTP
            ? ProxyProvider.Proxy.HTTP
            : ProxyProvider.Proxy.SOCKS5;

        // no local name resolution, the target host is handed to the proxy unresolved
        transport = this.client
            .resolver(NoopAddressResolverGroup.INSTANCE)
            .proxy(spec -> spec.type(transportProxy)
                               .host(socketAddress.getHostString())
                               .port(socketAddress.getPort()));
      }

      // The base client is left unchanged, because resolver and proxy return configured copies.
      return new ReactorClientHttpConnector(transport).connect(method, uri, requestCallback);
    });
  }

}
