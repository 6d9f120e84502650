/*
 * Stand-in for the game's servers: the in-memory data of the REST API, as JSON:API resources
 * (type, id, attributes, relationships), seeded from the stand-in's data file and changed by what
 * clients post, patch and delete. A to-many relationship declared as an inverse ("avatar.assignments"
 * is "avatarAssignment.avatar") is computed from the owning side, so a new assignment shows on
 * its avatar. A reviews summary declared in the seed ("map.reviewsSummary" over "versions.reviews")
 * is recomputed from the reviews after every change.
 */
package com.alnofen.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class DataStore {

  /** A reference to a resource. */
  record Ref(String type, String id) {
    static Ref parse(String text) {
      int colon = text.indexOf(':');
      if (colon <= 0) {
        throw new IllegalArgumentException("A reference is written type:id, not " + text);
      }
      return new Ref(text.substring(0, colon), text.substring(colon + 1));
    }
  }

  /** One resource; a relationship value is a Ref, a List of Ref or null. */
  static final class Resource {
    final String type;
    final String id;
    final ObjectNode attributes;
    final Map<String, Object> relationships = new LinkedHashMap<>();

    Resource(String type, String id, ObjectNode attributes) {
      this.type = type;
      this.id = id;
      this.attributes = attributes;
    }

    Ref ref() {
      return new Ref(type, id);
    }
  }

  private final Map<String, Map<String, Resource>> resources = new LinkedHashMap<>();
  /** "avatar.assignments" -> the owning side {"avatarAssignment", "avatar"}. */
  private final Map<String, String[]> inverses = new LinkedHashMap<>();
  /** "map.reviewsSummary" -> {summary type, path of the reviews from the owner}. */
  private final Map<String, String[]> summaries = new LinkedHashMap<>();

  /** Reads the "resources" and "inverses" parts of the seed. */
  static DataStore fromSeed(JsonNode seed) {
    DataStore store = new DataStore();
    seed.path("inverses").properties().forEach(entry -> store.inverses.put(entry.getKey(), entry.getValue().asText().split("\\.", 2)));
    seed.path("summaries").properties().forEach(entry -> store.summaries.put(entry.getKey(),
        new String[] {entry.getValue().path("type").asText(), entry.getValue().path("reviews").asText()}));
    seed.path("resources").properties().forEach(entry -> {
      for (JsonNode item : entry.getValue()) {
        ObjectNode attributes = ((ObjectNode) item).deepCopy();
        String id = attributes.remove("id").asText();
        JsonNode rels = attributes.remove("rel");
        Resource resource = new Resource(entry.getKey(), id, attributes);
        if (rels != null) {
          rels.properties().forEach(rel -> resource.relationships.put(rel.getKey(), parseRel(rel.getValue())));
        }
        store.put(resource);
      }
    });
    store.recomputeSummaries();
    return store;
  }

  /** Sets every declared reviews summary from the reviews its owner has now. */
  synchronized void recomputeSummaries() {
    summaries.forEach((key, summary) -> {
      String[] owner = key.split("\\.", 2);
      for (Resource resource : all(owner[0])) {
        List<Resource> reviews = List.of(resource);
        for (String segment : summary[1].split("\\.")) {
          reviews = reviews.stream().flatMap(item -> related(item, segment).stream()).toList();
        }
        double total = 0;
        int positive = 0;
        int negative = 0;
        for (Resource review : reviews) {
          int score = review.attributes.path("score").asInt();
          total += score;
          positive += score >= 4 ? 1 : 0;
          negative += score <= 2 ? 1 : 0;
        }
        ObjectNode attributes = JsonNodeFactory.instance.objectNode().put("positive", positive).put("negative", negative)
            .put("score", total).put("averageScore", reviews.isEmpty() ? 0 : total / reviews.size()).put("reviews", reviews.size())
            .put("lowerBound", wilsonLowerBound(positive, positive + negative));
        Resource summaryResource = new Resource(summary[0], resource.id, attributes);
        summaryResource.relationships.put(owner[0], resource.ref());
        put(summaryResource);
        resource.relationships.put(owner[1], summaryResource.ref());
      }
    });
  }

  private static double wilsonLowerBound(int positive, int total) {
    if (total == 0) {
      return 0;
    }
    double z = 1.96;
    double p = (double) positive / total;
    return (p + z * z / (2 * total) - z * Math.sqrt((p * (1 - p) + z * z / (4 * total)) / total)) / (1 + z * z / total);
  }

  private static Object parseRel(JsonNode value) {
    if (value == null || value.isNull()) {
      return null;
    }
    if (value.isArray()) {
      List<Ref> refs = new ArrayList<>();
      value.forEach(item -> refs.add(Ref.parse(item.asText())));
      return refs;
    }
    return Ref.parse(value.asText());
  }

  synchronized Collection<Resource> all(String type) {
    return List.copyOf(resources.getOrDefault(type, Map.of()).values());
  }

  synchronized Resource get(String type, String id) {
    return resources.getOrDefault(type, Map.of()).get(id);
  }

  synchronized Resource get(Ref ref) {
    return ref == null ? null : get(ref.type(), ref.id());
  }

  synchronized boolean knowsType(String type) {
    return resources.containsKey(type) || inverses.values().stream().anyMatch(owner -> owner[0].equals(type));
  }

  synchronized void put(Resource resource) {
    resources.computeIfAbsent(resource.type, t -> new LinkedHashMap<>()).put(resource.id, resource);
  }

  synchronized boolean delete(String type, String id) {
    Map<String, Resource> ofType = resources.get(type);
    if (ofType == null || ofType.remove(id) == null) {
      return false;
    }
    Ref gone = new Ref(type, id);
    for (Map<String, Resource> others : resources.values()) {
      for (Resource other : others.values()) {
        other.relationships.replaceAll((name, value) -> value instanceof List<?> list
            ? new ArrayList<>(list.stream().filter(ref -> !gone.equals(ref)).toList())
            : gone.equals(value) ? null : value);
      }
    }
    return true;
  }

  /** The next free numeric id of a type. */
  synchronized String nextId(String type) {
    long max = 0;
    for (String id : resources.getOrDefault(type, Map.of()).keySet()) {
      try {
        max = Math.max(max, Long.parseLong(id));
      } catch (NumberFormatException ignored) {
        // a non-numeric id takes no part in the numbering
      }
    }
    return String.valueOf(max + 1);
  }

  /** Whether resources of this type carry the attribute (so new ones get it set by the server). */
  synchronized boolean typeHasAttribute(String type, String attribute) {
    return resources.getOrDefault(type, Map.of()).values().stream().anyMatch(resource -> resource.attributes.has(attribute));
  }

  /** Sets createTime/updateTime where the type keeps them. */
  void stamp(Resource resource, boolean created) {
    String now = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
    if (created && typeHasAttribute(resource.type, "createTime")) {
      resource.attributes.put("createTime", now);
    }
    if (typeHasAttribute(resource.type, "updateTime")) {
      resource.attributes.put("updateTime", now);
    }
  }

  /** The names of the relationships a resource shows: its own and the declared inverses of its type. */
  synchronized Set<String> relationshipNames(Resource resource) {
    Set<String> names = new LinkedHashSet<>(resource.relationships.keySet());
    String prefix = resource.type + ".";
    inverses.keySet().stream().filter(key -> key.startsWith(prefix)).forEach(key -> names.add(key.substring(prefix.length())));
    return names;
  }

  /** The value of a relationship (Ref, List of Ref or null); absent relationships are null. */
  synchronized Object relationship(Resource resource, String name) {
    String[] owner = inverses.get(resource.type + "." + name);
    if (owner != null) {
      Ref self = resource.ref();
      List<Ref> refs = new ArrayList<>();
      for (Resource candidate : resources.getOrDefault(owner[0], Map.of()).values()) {
        Object value = candidate.relationships.get(owner[1]);
        if (self.equals(value) || value instanceof List<?> list && list.contains(self)) {
          refs.add(candidate.ref());
        }
      }
      return refs;
    }
    return resource.relationships.get(name);
  }

  synchronized boolean isToMany(Resource resource, String name) {
    return inverses.containsKey(resource.type + "." + name) || resource.relationships.get(name) instanceof List<?>;
  }

  synchronized boolean hasRelationship(Resource resource, String name) {
    return resource.relationships.containsKey(name) || inverses.containsKey(resource.type + "." + name);
  }

  /** The resources a relationship points at (those that exist). */
  synchronized List<Resource> related(Resource resource, String name) {
    Object value = relationship(resource, name);
    List<Resource> result = new ArrayList<>();
    if (value instanceof Ref ref) {
      Resource target = get(ref);
      if (target != null) {
        result.add(target);
      }
    } else if (value instanceof List<?> list) {
      for (Object item : list) {
        Resource target = get((Ref) item);
        if (target != null) {
          result.add(target);
        }
      }
    }
    return result;
  }

  /**
   * The values a dotted path reaches from a resource: relationships are followed (any of a
   * to-many), then attributes and their nested fields; "id" is the resource id.
   */
  synchronized List<JsonNode> values(Resource resource, String path) {
    // "<to-many relationship>.size" is the number of related resources (a game's playerStats.size).
    String counted = path.endsWith(".size") ? path.substring(0, path.length() - ".size".length()) : null;
    if (counted != null && !counted.contains(".") && isToMany(resource, counted)) {
      return List.of(JsonNodeFactory.instance.numberNode(related(resource, counted).size()));
    }
    List<Object> current = List.of(resource);
    String[] segments = path.split("\\.");
    for (int i = 0; i < segments.length; i++) {
      String segment = segments[i];
      boolean last = i == segments.length - 1;
      List<Object> next = new ArrayList<>();
      for (Object item : current) {
        if (item instanceof Resource r) {
          if ("id".equals(segment) && !r.attributes.has("id")) {
            next.add(numberOrText(r.id));
          } else if (hasRelationship(r, segment)) {
            List<Resource> targets = related(r, segment);
            if (last) {
              targets.forEach(target -> next.add(numberOrText(target.id)));
            } else {
              next.addAll(targets);
            }
          } else if (r.attributes.has(segment)) {
            addNode(next, r.attributes.get(segment));
          }
        } else if (item instanceof JsonNode node && node.has(segment)) {
          addNode(next, node.get(segment));
        }
      }
      current = next;
    }
    List<JsonNode> result = new ArrayList<>();
    for (Object item : current) {
      if (item instanceof JsonNode node) {
        result.add(node);
      } else if (item instanceof Resource r) {
        result.add(numberOrText(r.id));
      }
    }
    return result;
  }

  private static void addNode(List<Object> target, JsonNode node) {
    if (node.isArray()) {
      for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
        target.add(it.next());
      }
    } else {
      target.add(node);
    }
  }

  private static JsonNode numberOrText(String id) {
    try {
      return JsonNodeFactory.instance.numberNode(Long.parseLong(id));
    } catch (NumberFormatException e) {
      return TextNode.valueOf(id);
    }
  }

  /** The resource of a type whose attribute equals the text, if any. */
  synchronized Resource findBy(String type, String attribute, String value) {
    return all(type).stream().filter(r -> Objects.equals(r.attributes.path(attribute).asText(null), value)).findFirst().orElse(null);
  }
}
