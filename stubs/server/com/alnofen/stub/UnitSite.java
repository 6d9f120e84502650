/*
 * Stand-in for the unit database site (a static site the client reads its unit index from):
 * /units/index.html naming the hashed index JSON and stylesheet, data/units.<hash>.index.json with
 * the seeded unit blueprints, css/<hash>.main.css with the sprite rectangles of every unit,
 * strategic and filter icon, and the three sprite sheets img/<hash>.units|strategic|ui.png. All
 * are made at start from the seed's units.
 */
package com.alnofen.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class UnitSite {

  private static final int UNIT_ICON = 64;
  private static final int STRATEGIC_ICON = 16;
  private static final int UI_ICON = 32;
  private static final List<String> UI_ICONS = List.of("UEF", "Cybran", "Aeon", "Seraphim", "Build", "Base", "Land", "Air", "Naval",
      "T1", "T2", "T3", "EXP");

  private record Page(String contentType, byte[] content) {}

  private final Map<String, Page> pages = new ConcurrentHashMap<>();

  UnitSite(JsonNode seed) {
    List<String> unitIds = new ArrayList<>();
    Set<String> strategicIcons = new LinkedHashSet<>();
    strategicIcons.add("Cybran_icon_land2_directfire");
    for (JsonNode unit : seed.path("units")) {
      unitIds.add(unit.path("Id").asText());
      String icon = unit.path("StrategicIconName").asText(null);
      if (icon != null) {
        strategicIcons.add(unit.path("General").path("FactionName").asText("UEF") + "_" + icon);
      }
    }
    byte[] unitsSprite = sprite("units", unitIds.size(), UNIT_ICON);
    byte[] strategicSprite = sprite("strategic", strategicIcons.size(), STRATEGIC_ICON);
    byte[] uiSprite = sprite("ui", UI_ICONS.size(), UI_ICON);
    String unitsName = hash(unitsSprite) + ".units.png";
    String strategicName = hash(strategicSprite) + ".strategic.png";
    String uiName = hash(uiSprite) + ".ui.png";
    StringBuilder css = new StringBuilder(".units{display:block}\n");
    rules(css, unitIds, unitsName, UNIT_ICON);
    rules(css, new ArrayList<>(strategicIcons), strategicName, STRATEGIC_ICON);
    rules(css, UI_ICONS, uiName, UI_ICON);
    byte[] cssBytes = css.toString().getBytes(StandardCharsets.UTF_8);
    ObjectNode index = Http.JSON.createObjectNode().put("version", seed.path("unitsVersion").asText("1"));
    index.set("units", seed.path("units").isArray() ? seed.get("units").deepCopy() : Http.JSON.createArrayNode());
    byte[] indexBytes;
    try {
      indexBytes = Http.JSON.writeValueAsBytes(index);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    String indexName = "data/units." + hash(indexBytes) + ".index.json";
    String cssName = "css/" + hash(cssBytes) + ".main.css";
    String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Units</title>\n<link rel=\"stylesheet\" href=\""
        + cssName + "\"></head>\n<body><div id=\"app\" data-src=\"" + indexName + "\"></div></body></html>\n";
    pages.put("index.html", new Page("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)));
    pages.put(indexName, new Page("application/json", indexBytes));
    pages.put(cssName, new Page("text/css; charset=utf-8", cssBytes));
    pages.put("img/" + unitsName, new Page("image/png", unitsSprite));
    pages.put("img/" + strategicName, new Page("image/png", strategicSprite));
    pages.put("img/" + uiName, new Page("image/png", uiSprite));
  }

  void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().replaceFirst("^/units/?", "");
    Page page = pages.get(path.isEmpty() ? "index.html" : path);
    if (page == null) {
      Http.sendText(exchange, 404, "text/plain; charset=utf-8", "No page " + path);
      return;
    }
    Http.send(exchange, 200, page.contentType(), page.content());
  }

  /** One rule per icon: its cell in a sprite laid out as a single row. */
  private static void rules(StringBuilder css, List<String> names, String sprite, int size) {
    for (int i = 0; i < names.size(); i++) {
      css.append(".icon-").append(names.get(i)).append("{background-image:url(../img/").append(sprite)
          .append(");background-position:-").append(i * size).append("px -0px;width:").append(size).append("px;height:")
          .append(size).append("px}\n");
    }
  }

  private static byte[] sprite(String name, int cells, int size) {
    return FileHost.picture(name + cells, Math.max(1, cells) * size, size);
  }

  private static String hash(byte[] content) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)).substring(0, 12);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
