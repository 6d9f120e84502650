/*
 * Turns raw JSON:API bytes into DTO objects through a single ResourceConverter, which the
 * constructor builds from a classpath scan of the DTO packages. GapApiAccessor fetches answers as
 * bytes and calls readCollection or readOne with the DTO class it expects. The HttpMessageReader
 * methods let the same conversion act as a WebClient codec for the vnd.api+json media type,
 * joining the whole body before converting it. JsonApiWriter builds its converter through
 * createConverter too, so both sides know the same types.
 */
package com.alnofen.client.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.jasminb.jsonapi.DeserializationFeature;
import com.github.jasminb.jsonapi.JSONAPIDocument;
import com.github.jasminb.jsonapi.ResourceConverter;
import com.github.jasminb.jsonapi.annotations.Type;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.ResolvableType;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.http.MediaType;
import org.springframework.http.ReactiveHttpInputMessage;
import org.springframework.http.codec.HttpMessageReader;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Reads JSON:API documents ({@code application/vnd.api+json}) into the API's DTOs, with their
 * included resources resolved into the relationships. The DTOs are the classes carrying
 * jsonapi-converter's {@code @Type} in the DTO packages.
 */
@Component
public class JsonApiReader implements HttpMessageReader<Object> {

  public static final MediaType APPLICATION_JSON_API = MediaType.valueOf("application/vnd.api+json");
  /**
   * Scanned in this order by createConverter; a DTO outside these packages is not registered, so
   * canRead rejects it.
   */
  static final List<String> DTO_PACKAGES = List.of("com.alnofen.commons.api.dto", "com.alnofen.client.api.dto");

  private final ObjectMapper objectMapper;
  private final ResourceConverter resourceConverter;

  public JsonApiReader(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
    resourceConverter = createConverter(objectMapper);
  }

  /** A converter knowing every DTO type; where a subclass names the same type, the subclass is read. */
  static ResourceConverter createConverter(ObjectMapper objectMapper) {
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    scanner.addIncludeFilter(new AnnotationTypeFilter(Type.class));
    Map<String, Class<?>> classesByType = new LinkedHashMap<>();
    for (String dtoPackage : DTO_PACKAGES) {
      for (BeanDefinition candidate : scanner.findCandidateComponents(dtoPackage)) {
        Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), JsonApiReader.class.getClassLoader());
        // When two scanned classes name the same type, a subclass replaces its superclass: Base
        // followed by Sub extends Base keeps Sub. For unrelated classes the one found first stays.
        classesByType.merge(type.getAnnotation(Type.class).value(), type,
            (known, other) -> known.isAssignableFrom(other) ? other : known);
      }
    }
    // The converter gets a copy of the mapper, so whatever it configures stays out of the injected
    // one.
    ResourceConverter converter = new ResourceConverter(objectMapper.copy(), classesByType.values().toArray(Class[]::new));
    // Included resources and relationship types that no registered class names are skipped instead
    // of failing the read.
    converter.enableDeserializationOption(DeserializationFeature.ALLOW_UNKNOWN_INCLUSIONS);
    converter.enableDeserializationOption(DeserializationFeature.ALLOW_UNKNOWN_TYPE_IN_RELATIONSHIP);
    return converter;
  }

  ResourceConverter getResourceConverter() {
    return resourceConverter;
  }

  /** Reads a document whose data is a list of resources of this type. */
  public <T> JSONAPIDocument<List<T>> readCollection(byte[] body, Class<T> type) {
    return resourceConverter.readDocumentCollection(body, type);
  }

  /** Reads a document whose data is one resource of this type. */
  public <T> JSONAPIDocument<T> readOne(byte[] body, Class<T> type) {
    return resourceConverter.readDocument(body, type);
  }

  @Override
  public List<MediaType> getReadableMediaTypes() {
    return List.of(APPLICATION_JSON_API);
  }

  @Override
  public boolean canRead(ResolvableType elementType, MediaType mediaType) {
    Class<?> type = elementType.resolve();
    // A null media type, a media type other than JSON:API or an unregistered class is refused.
    return mediaType != null && APPLICATION_JSON_API.isCompatibleWith(mediaType)
        && type != null && resourceConverter.isRegisteredType(type);
  }

  /** Each resource of the document, whether its data is one resource or a list. */
  @Override
  public Flux<Object> read(ResolvableType elementType, ReactiveHttpInputMessage message, Map<String, Object> hints) {
    Class<?> type = elementType.toClass();
    // The shape of data chooses the reading: {"data": [a, b]} emits a and b, {"data": {...}} emits
    // one object, and {"data": null} emits nothing.
    return body(message).flatMapMany(bytes -> {
      if (isCollection(bytes)) {
        return Flux.fromIterable(readCollection(bytes, type).get());
      }
      return Mono.justOrEmpty(readOne(bytes, type).get());
    });
  }

  @Override
  public Mono<Object> readMono(ResolvableType elementType, ReactiveHttpInputMessage message, Map<String, Object> hints) {
    return body(message).mapNotNull(bytes -> readOne(bytes, elementType.toClass()).get());
  }

  private boolean isCollection(byte[] body) {
    try {
      // Parses the body once more only to look at data. A document without data is taken as a
      // single resource, and bytes that are not JSON fail the read with IllegalArgumentException.
      return objectMapper.readTree(body).path("data").isArray();
    } catch (java.io.IOException e) {
      throw new IllegalArgumentException("No JSON:API document", e);
    }
  }

  private static Mono<byte[]> body(ReactiveHttpInputMessage message) {
    // All chunks of the body are joined into one buffer, copied out and then released, so the
    // buffer is not held after the copy.
    return DataBufferUtils.join(message.getBody()).map(buffer -> {
      byte[] bytes = new byte[buffer.readableByteCount()];
      buffer.read(bytes);
      DataBufferUtils.release(buffer);
      return bytes;
    });
  }
}
