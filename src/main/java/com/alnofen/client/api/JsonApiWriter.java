/*
 * Serializes one DTO at a time into a JSON:API document. Its converter knows the same types as
 * JsonApiReader's but writes through a mapper that omits null values. GapApiAccessor calls
 * write(Object) for its POST and PATCH bodies, and the HttpMessageWriter methods let the same
 * serialization serve as a codec.
 */
package com.alnofen.client.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.jasminb.jsonapi.JSONAPIDocument;
import com.github.jasminb.jsonapi.ResourceConverter;
import com.github.jasminb.jsonapi.exceptions.DocumentSerializationException;

import java.util.List;
import java.util.Map;

import org.reactivestreams.Publisher;
import org.springframework.core.ResolvableType;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpOutputMessage;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Writes the API's DTOs as JSON:API documents ({@code application/vnd.api+json}): one resource
 * with its set attributes and the type and id of each related resource.
 */
@Component
public class JsonApiWriter implements HttpMessageWriter<Object> {

  private final ResourceConverter resourceConverter;

  /** Attributes that are not set are left out, so a PATCH changes only the set ones. */
  public JsonApiWriter(ObjectMapper objectMapper) {
    // The inclusion setting is made on a copy, so the injected mapper keeps writing nulls for
    // every other user.
    resourceConverter = JsonApiReader.createConverter(objectMapper.copy().setSerializationInclusion(JsonInclude.Include.NON_NULL));
  }

  /** The document holding this resource. */
  public byte[] write(Object resource) {
    try {
      return resourceConverter.writeDocument(new JSONAPIDocument<>(resource));
    } catch (DocumentSerializationException e) {
      // In GapApiAccessor's post and patch this runs while the request is built, so a failure is
      // thrown to the caller rather than failing the returned Mono.
      throw new IllegalArgumentException("Cannot write " + resource + " as JSON:API", e);
    }
  }

  @Override
  public List<MediaType> getWritableMediaTypes() {
    return List.of(JsonApiReader.APPLICATION_JSON_API);
  }

  @Override
  public boolean canWrite(ResolvableType elementType, MediaType mediaType) {
    Class<?> type = elementType.resolve();
    return mediaType != null && JsonApiReader.APPLICATION_JSON_API.isCompatibleWith(mediaType)
        && type != null && resourceConverter.isRegisteredType(type);
  }

  @Override
  public Mono<Void> write(Publisher<?> inputStream, ResolvableType elementType, MediaType mediaType,
                          ReactiveHttpOutputMessage message, Map<String, Object> hints) {
    message.getHeaders().setContentType(JsonApiReader.APPLICATION_JSON_API);
    // Mono.from takes only the first element of the publisher, so each message holds at most one
    // resource document.
    return message.writeWith(Mono.from(inputStream)
        .map(resource -> message.bufferFactory().wrap(write(resource))));
  }
}
