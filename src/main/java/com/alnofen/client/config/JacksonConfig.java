/*
 * Registers Jackson deserializers that read ComparableVersion and URL values from loosely
 * formatted JSON. A version may be a scalar or wrapped in an object, and a URL is rebuilt so that
 * characters not allowed in a URI are percent-encoded.
 */
package com.alnofen.client.config;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JacksonConfig {

  @Bean
  public com.fasterxml.jackson.databind.Module customDeserializers() {
    SimpleModule gapModule = new SimpleModule();
    gapModule.addDeserializer(ComparableVersion.class, new ComparableVersionDeserializer());
    gapModule.addDeserializer(URL.class, new UrlDeserializer());
    return gapModule;
  }

  /**
   * Versions can be plain values or an object holding the version in a "value" or "canonical" field.
   */
  public static class ComparableVersionDeserializer extends JsonDeserializer<ComparableVersion> {
    @Override
    public ComparableVersion deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
      // For scalar tokens this is the text form, so the number 3 becomes "3"; at START_OBJECT it
      // is null until a field replaces it below.
      String value = parser.getValueAsString();

      // for objects, the first textual or numeric version field wins
      if (parser.currentToken() == JsonToken.START_OBJECT) {
        ObjectCodec codec = parser.getCodec();
        JsonNode object = codec.readTree(parser);

        // "value" is checked before "canonical", so {"value":"1.2","canonical":"1.2.0"} yields
        // 1.2.
        for (String versionField : List.of("value", "canonical")) {
          JsonNode versionNode = object.get(versionField);
          if (versionNode != null && (versionNode.isTextual() || versionNode.isNumber())) {
            value = versionNode.asText();
            break;
          }
        }
      }

      // Null or blank input, such as "" or an object with neither field as text or a number, goes
      // to handleUnexpectedToken, which reports a mismatched input unless a registered problem
      // handler supplies a value.
      return value == null || value.isBlank() ? (ComparableVersion) ctxt.handleUnexpectedToken(ComparableVersion.class, parser) : new ComparableVersion(value);
    }
  }

  @VisibleForTesting
  static class UrlDeserializer extends JsonDeserializer<URL> {
    @Override
    public URL deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
      // A malformed string fails here with MalformedURLException, an IOException, so it propagates
      // unchanged.
      URL url = new URL(parser.getValueAsString());
      try {
        URL result = new URI(url.getProtocol(), url.getUserInfo(),
                             url.getHost(), url.getPort(),
                             url.getPath(), url.getQuery(),
                             url.getRef()).toURL();
        return result;
      } catch (URISyntaxException e) {
        throw new IOException("Could not parse URL!", e);
      }
    }
  }
}
