/*
 * Stand-in for the game's servers: the REST API's JSON:API part, /data/{type}[/{id}[/{relationship}]]
 * over the stand-in's DataStore, with include, filter (RSQL), sort, page[size]/page[number]/
 * page[totals] (meta.page), and POST/PATCH/DELETE changing the data; plus /me, the signed-in
 * user with the groups and permissions of its user groups. Every request needs a bearer token
 * of the sign-in part. As the server does, it sets what comes from the requester: the player of a
 * new review, the reporter (and the AWAITING status) of a new moderation report, and the last
 * moderator of a changed one.
 */
package com.alnofen.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class DataApi {

  static final String JSON_API = "application/vnd.api+json";

  private final DataStore store;
  /** The permissions each user group (by technical name) grants; from the seed. */
  private final JsonNode groupPermissions;

  DataApi(DataStore store, JsonNode groupPermissions) {
    this.store = store;
    this.groupPermissions = groupPermissions;
  }

  /** The player id of the request's bearer token, else a 401 failure. */
  static int authenticate(HttpExchange exchange) {
    return Http.bearer(exchange).flatMap(TokenRegistry::verify).map(TokenRegistry.Grant::playerId)
        .orElseThrow(() -> new Http.Failure(401, "A valid bearer token is required"));
  }

  static void sendError(HttpExchange exchange, int status, String detail) throws IOException {
    ObjectNode body = JsonNodeFactory.instance.objectNode();
    body.putArray("errors").addObject().put("status", String.valueOf(status)).put("detail", detail);
    Http.send(exchange, status, JSON_API, Http.JSON.writeValueAsBytes(body));
  }

  void handleData(HttpExchange exchange) throws IOException {
    int playerId = authenticate(exchange);
    String[] path = exchange.getRequestURI().getPath().replaceFirst("^/data/?", "").split("/");
    if (path.length == 0 || path[0].isEmpty() || path.length > 3) {
      throw new Http.Failure(404, "No such path");
    }
    String type = path[0];
    Map<String, java.util.List<String>> query = Http.query(exchange);
    String method = exchange.getRequestMethod();
    JsonNode document;
    int status = 200;
    synchronized (store) {
      if (path.length == 1) {
        if ("GET".equals(method)) {
          document = collection(store.all(type), query);
        } else if ("POST".equals(method)) {
          document = single(create(type, Http.JSON.readTree(Http.body(exchange)), playerId), query);
          status = 201;
        } else {
          throw new Http.Failure(405, method + " is not allowed on a collection");
        }
      } else {
        DataStore.Resource resource = store.get(type, path[1]);
        if (resource == null) {
          throw new Http.Failure(404, "No " + type + " with id " + path[1]);
        }
        if (path.length == 3) {
          if (!"GET".equals(method)) {
            throw new Http.Failure(405, method + " is not allowed on a relationship");
          }
          if (!store.hasRelationship(resource, path[2])) {
            throw new Http.Failure(404, type + " has no relationship " + path[2]);
          }
          List<DataStore.Resource> related = store.related(resource, path[2]);
          document = store.isToMany(resource, path[2]) ? collection(related, query)
              : related.isEmpty() ? nullDocument() : single(related.getFirst(), query);
        } else {
          switch (method) {
            case "GET" -> document = single(resource, query);
            case "PATCH" -> document = single(update(resource, Http.JSON.readTree(Http.body(exchange)), playerId), query);
            case "DELETE" -> {
              store.delete(type, resource.id);
              store.recomputeSummaries();
              Http.send(exchange, 204, null, null);
              return;
            }
            default -> throw new Http.Failure(405, method + " is not allowed on a resource");
          }
        }
      }
    }
    Http.send(exchange, status, JSON_API, Http.JSON.writeValueAsBytes(document));
  }

  void handleMe(HttpExchange exchange) throws IOException {
    int playerId = authenticate(exchange);
    ObjectNode document;
    synchronized (store) {
      DataStore.Resource player = store.get("player", String.valueOf(playerId));
      if (player == null) {
        throw new Http.Failure(404, "The token's player is gone");
      }
      Set<String> groups = new TreeSet<>();
      Set<String> permissions = new TreeSet<>();
      for (DataStore.Resource group : groupsOf(playerId)) {
        String technicalName = group.attributes.path("technicalName").asText();
        groups.add(technicalName);
        groupPermissions.path(technicalName).forEach(permission -> permissions.add(permission.asText()));
      }
      document = JsonNodeFactory.instance.objectNode();
      ObjectNode data = document.putObject("data").put("type", "me").put("id", player.id);
      ObjectNode attributes = data.putObject("attributes")
          .put("userName", player.attributes.path("login").asText())
          .put("email", player.attributes.path("email").asText(null));
      ArrayNode groupArray = attributes.putArray("groups");
      groups.forEach(groupArray::add);
      ArrayNode permissionArray = attributes.putArray("permissions");
      permissions.forEach(permissionArray::add);
    }
    Http.send(exchange, 200, JSON_API, Http.JSON.writeValueAsBytes(document));
  }

  /** The user groups that have the player among their members. */
  List<DataStore.Resource> groupsOf(int playerId) {
    DataStore.Ref player = new DataStore.Ref("player", String.valueOf(playerId));
    return store.all("userGroup").stream()
        .filter(group -> store.relationship(group, "members") instanceof List<?> members && members.contains(player))
        .toList();
  }

  private DataStore.Resource create(String type, JsonNode body, int playerId) {
    JsonNode data = body.path("data");
    if (!data.isObject()) {
      throw new Http.Failure(400, "The body needs a data object");
    }
    if (data.hasNonNull("type") && !type.equals(data.get("type").asText())) {
      throw new Http.Failure(409, "The data type " + data.get("type").asText() + " is not " + type);
    }
    String id = data.hasNonNull("id") && !data.get("id").asText().isBlank() ? data.get("id").asText() : store.nextId(type);
    if (store.get(type, id) != null) {
      throw new Http.Failure(409, type + " " + id + " exists already");
    }
    DataStore.Resource resource = new DataStore.Resource(type, id, JsonNodeFactory.instance.objectNode());
    apply(resource, data, false);
    DataStore.Ref requester = new DataStore.Ref("player", String.valueOf(playerId));
    if (type.endsWith("Review") && resource.relationships.get("player") == null) {
      resource.relationships.put("player", requester);
    }
    if ("moderationReport".equals(type)) {
      if (resource.relationships.get("reporter") == null) {
        resource.relationships.put("reporter", requester);
      }
      if (!resource.attributes.hasNonNull("reportStatus")) {
        resource.attributes.put("reportStatus", "AWAITING");
      }
    }
    store.stamp(resource, true);
    store.put(resource);
    store.recomputeSummaries();
    return resource;
  }

  private DataStore.Resource update(DataStore.Resource resource, JsonNode body, int playerId) {
    JsonNode data = body.path("data");
    if (!data.isObject()) {
      throw new Http.Failure(400, "The body needs a data object");
    }
    if (data.hasNonNull("id") && !resource.id.equals(data.get("id").asText())) {
      throw new Http.Failure(409, "The data id does not match the path");
    }
    apply(resource, data, true);
    if ("moderationReport".equals(resource.type)) {
      resource.relationships.put("lastModerator", new DataStore.Ref("player", String.valueOf(playerId)));
    }
    store.stamp(resource, false);
    store.recomputeSummaries();
    return resource;
  }

  /**
   * Sets the attributes and relationships the body names. A patch leaves out null attributes: the
   * client's writer sends every field of its DTO, and a patch changes only the ones it set.
   */
  private void apply(DataStore.Resource resource, JsonNode data, boolean patch) {
    data.path("attributes").properties().forEach(entry -> {
      if (!(patch && entry.getValue().isNull())) {
        resource.attributes.set(entry.getKey(), entry.getValue());
      }
    });
    data.path("relationships").properties().forEach(entry -> {
      JsonNode value = entry.getValue().path("data");
      if (entry.getValue().isObject() && !entry.getValue().has("data")) {
        return;
      }
      if (value.isArray()) {
        List<DataStore.Ref> refs = new ArrayList<>();
        value.forEach(item -> refs.add(refOf(item)));
        resource.relationships.put(entry.getKey(), refs);
      } else {
        resource.relationships.put(entry.getKey(), value.isObject() ? refOf(value) : null);
      }
    });
  }

  private DataStore.Ref refOf(JsonNode identifier) {
    DataStore.Ref ref = new DataStore.Ref(identifier.path("type").asText(), identifier.path("id").asText());
    if (store.get(ref) == null) {
      throw new Http.Failure(404, "No " + ref.type() + " with id " + ref.id());
    }
    return ref;
  }

  private ObjectNode nullDocument() {
    ObjectNode document = JsonNodeFactory.instance.objectNode();
    document.putNull("data");
    return document;
  }

  private ObjectNode single(DataStore.Resource resource, Map<String, List<String>> query) {
    ObjectNode document = JsonNodeFactory.instance.objectNode();
    document.set("data", resourceObject(resource));
    addIncluded(document, List.of(resource), Http.first(query, "include"));
    return document;
  }

  private ObjectNode collection(java.util.Collection<DataStore.Resource> source, Map<String, List<String>> query) {
    List<DataStore.Resource> matching = new ArrayList<>(source.stream().filter(Rsql.parse(Http.first(query, "filter"), store)).toList());
    String sort = Http.first(query, "sort");
    if (sort != null && !sort.isBlank()) {
      matching.sort(comparator(sort));
    }
    ObjectNode document = JsonNodeFactory.instance.objectNode();
    List<DataStore.Resource> page = matching;
    String size = Http.first(query, "page[size]");
    String number = Http.first(query, "page[number]");
    boolean totals = query.containsKey("page[totals]");
    if (size != null || number != null || totals) {
      int pageSize = parsePositive(size, 500, "page[size]");
      int pageNumber = parsePositive(number, 1, "page[number]");
      int from = Math.min(matching.size(), (pageNumber - 1) * pageSize);
      page = matching.subList(from, Math.min(matching.size(), from + pageSize));
      ObjectNode meta = document.putObject("meta").putObject("page");
      meta.put("number", pageNumber).put("size", pageSize);
      if (totals) {
        meta.put("totalRecords", matching.size()).put("totalPages", (matching.size() + pageSize - 1) / pageSize);
      }
    }
    ArrayNode data = document.putArray("data");
    page.forEach(resource -> data.add(resourceObject(resource)));
    addIncluded(document, page, Http.first(query, "include"));
    return document;
  }

  private static int parsePositive(String text, int fallback, String name) {
    if (text == null || text.isBlank()) {
      return fallback;
    }
    try {
      int value = Integer.parseInt(text.trim());
      if (value < 1) {
        throw new NumberFormatException();
      }
      return value;
    } catch (NumberFormatException e) {
      throw new Http.Failure(400, name + " must be a positive number, not " + text);
    }
  }

  private Comparator<DataStore.Resource> comparator(String sort) {
    Comparator<DataStore.Resource> result = null;
    for (String field : sort.split(",")) {
      String trimmed = field.trim();
      boolean descending = trimmed.startsWith("-");
      String path = trimmed.replaceFirst("^[-+]", "");
      Comparator<DataStore.Resource> byField = (a, b) -> {
        List<JsonNode> left = store.values(a, path);
        List<JsonNode> right = store.values(b, path);
        JsonNode l = left.isEmpty() || left.getFirst().isNull() ? null : left.getFirst();
        JsonNode r = right.isEmpty() || right.getFirst().isNull() ? null : right.getFirst();
        if (l == null || r == null) {
          return l == r ? 0 : l == null ? 1 : -1;
        }
        int order;
        try {
          order = Rsql.compare(l, r.asText());
        } catch (IllegalArgumentException e) {
          order = l.asText().compareTo(r.asText());
        }
        return descending ? -order : order;
      };
      result = result == null ? byField : result.thenComparing(byField);
    }
    return result;
  }

  private ObjectNode resourceObject(DataStore.Resource resource) {
    ObjectNode object = JsonNodeFactory.instance.objectNode().put("type", resource.type).put("id", resource.id);
    object.set("attributes", resource.attributes.deepCopy());
    ObjectNode relationships = object.putObject("relationships");
    for (String name : store.relationshipNames(resource)) {
      Object value = store.relationship(resource, name);
      ObjectNode rel = relationships.putObject(name);
      if (value instanceof List<?> list) {
        ArrayNode array = rel.putArray("data");
        list.forEach(ref -> array.add(identifier((DataStore.Ref) ref)));
      } else if (value instanceof DataStore.Ref ref) {
        rel.set("data", identifier(ref));
      } else {
        rel.putNull("data");
      }
    }
    return object;
  }

  private static ObjectNode identifier(DataStore.Ref ref) {
    return JsonNodeFactory.instance.objectNode().put("type", ref.type()).put("id", ref.id());
  }

  private void addIncluded(ObjectNode document, List<DataStore.Resource> primary, String include) {
    if (include == null || include.isBlank()) {
      return;
    }
    Set<DataStore.Ref> seen = new LinkedHashSet<>();
    primary.forEach(resource -> seen.add(resource.ref()));
    Map<DataStore.Ref, DataStore.Resource> included = new LinkedHashMap<>();
    for (String path : include.split(",")) {
      List<DataStore.Resource> level = primary;
      for (String segment : path.trim().split("\\.")) {
        List<DataStore.Resource> next = new ArrayList<>();
        for (DataStore.Resource resource : level) {
          if (!store.hasRelationship(resource, segment)) {
            continue;
          }
          for (DataStore.Resource target : store.related(resource, segment)) {
            next.add(target);
            if (!seen.contains(target.ref())) {
              included.putIfAbsent(target.ref(), target);
            }
          }
        }
        level = next;
      }
    }
    ArrayNode array = document.putArray("included");
    included.values().forEach(resource -> array.add(resourceObject(resource)));
  }
}
