/*
 * Applies WebClientConfigurer's customization to a builder and then swaps in an exchange function
 * that never touches the network. A host ending in ".com" answers 502, and any other host fails
 * with a connection refusal. One POST must end with the connection error and must have been sent
 * exactly once to each host.
 */
package com.alnofen.client.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alnofen.client.api.JsonApiReader;
import com.alnofen.client.api.JsonApiWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ConnectException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;

import reactor.core.publisher.Mono;

/** The failover filter between the .com and .ru hosts. */
class WebClientConfigurerTest {

  @Test
  void aServerErrorThenAnUnreachableAlternativeSendsTheRequestToEachHostOnce() {
    ObjectMapper objectMapper = new ObjectMapper();
    WebClient.Builder builder = WebClient.builder();
    // The customizer runs before exchangeFunction is set, so the filters it registers stay on the
    // builder and wrap the fake exchange.
    new WebClientConfigurer(new JsonApiWriter(objectMapper), new JsonApiReader(objectMapper), new ClientProperties())
        .customize(builder);
    // The list is copy-on-write because the exchange function may run on a Reactor thread rather
    // than on the test thread.
    List<URI> sent = new CopyOnWriteArrayList<>();
    WebClient client = builder.exchangeFunction(request -> {
      sent.add(request.url());
      return request.url().getHost().endsWith(".com")
          ? Mono.just(ClientResponse.create(HttpStatus.BAD_GATEWAY).build())
          : Mono.error(new WebClientRequestException(new ConnectException("Connection refused"), request.method(),
              request.url(), HttpHeaders.EMPTY));
    }).build();

    // The root cause being ConnectException shows that the .ru attempt's failure is the one
    // reported, not the first host's 502.
    assertThatThrownBy(() -> client.method(HttpMethod.POST).uri("https://api.alnofen.com/reviews").retrieve()
        .toBodilessEntity().block()).hasRootCauseInstanceOf(ConnectException.class);

    // containsExactly allows no third attempt and fixes the order: the .com host first, then the
    // .ru host.
    assertThat(sent).extracting(URI::getHost).containsExactly("api.alnofen.com", "api.alnofen.ru");
  }
}
