/*
 * Collects the parts of a request in mutable fields through chained calls and renders them only
 * when build or toString runs, so calls may come in any order and the last setting wins. Rendering
 * leaves the state unchanged, so one navigator can be built again with different extra filters. A
 * set id decides the shape: only include is then written, and filter, sort and page settings are
 * kept but not sent.
 */
package com.alnofen.commons.api.elide;

import com.github.jasminb.jsonapi.annotations.Type;
import com.github.rutledgepaulv.qbuilders.builders.GeneralQueryBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.visitors.RSQLVisitor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

/**
 * Builds the path of a JSON:API request to the game's API: {@code /data/{type}} for a collection
 * or {@code /data/{type}/{id}} for one resource, with {@code include}, an RSQL {@code filter},
 * {@code sort} and {@code page[size]}/{@code page[number]} parameters. The type is the one the
 * DTO class names in its {@code @Type}.
 */
public final class ElideNavigator<T> {

  @Getter
  private final Class<T> dtoClass;
  private String id;
  /**
   * A LinkedHashSet keeps includes in the order added and drops a repeated path, so adding
   * "player" twice sends it once.
   */
  private final Set<String> includes = new LinkedHashSet<>();
  /**
   * A list, so the same property added twice is sent twice, in order.
   */
  private final List<String> sortingRules = new ArrayList<>();
  private Condition<?> filter;
  private Integer pageSize;
  private Integer pageNumber;

  private ElideNavigator(Class<T> dtoClass) {
    this.dtoClass = dtoClass;
  }

  public static <T> ElideNavigator<T> of(Class<T> dtoClass) {
    // Rejecting classes without @Type here lets getTypeName read the annotation later without a
    // null check.
    if (!dtoClass.isAnnotationPresent(Type.class)) {
      throw new IllegalArgumentException(dtoClass.getName() + " is no JSON:API type");
    }
    return new ElideNavigator<>(dtoClass);
  }

  /** A fresh builder for the conditions that {@link #setFilter} takes. */
  public static GeneralQueryBuilder qBuilder() {
    return new GeneralQueryBuilder();
  }

  /** Navigates to the whole collection of the type. */
  public ElideNavigator<T> collection() {
    this.id = null;
    return this;
  }

  /** Navigates to the one resource with this id. */
  public ElideNavigator<T> id(String id) {
    this.id = id;
    return this;
  }

  public Optional<String> getId() {
    return Optional.ofNullable(id);
  }

  /** The JSON:API type name, e.g. "avatarAssignment". */
  public String getTypeName() {
    return dtoClass.getAnnotation(Type.class).value();
  }

  /** Adds a relationship path (e.g. "assignments.player") whose resources come with the answer. */
  public ElideNavigator<T> addInclude(String relationshipPath) {
    includes.add(relationshipPath);
    return this;
  }

  public ElideNavigator<T> setFilter(Condition<?> filter) {
    this.filter = filter;
    return this;
  }

  /** Sorts by the property, ascending or descending; earlier rules take precedence. */
  public ElideNavigator<T> addSortingRule(String property, boolean ascending) {
    // Example: ("name", false) stores "-name"; adding ("id", true) after it gives sort=-name%2Cid.
    sortingRules.add(ascending ? property : "-" + property);
    return this;
  }

  public ElideNavigator<T> pageSize(int pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  /** The page to fetch, counted from 1. */
  public ElideNavigator<T> pageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
    return this;
  }

  /** The filter as RSQL, if one is set. */
  public Optional<String> getFilter() {
    // Renders anew on each call with a fresh RSQLVisitor, so a filter replaced through setFilter
    // shows in the next build.
    return Optional.ofNullable(filter).map(condition -> condition.query(new RSQLVisitor()));
  }

  /** The request path with its query string. */
  public String build() {
    return build(null);
  }

  /**
   * The request path, its filter joined with an extra RSQL filter (both must match). A blank or
   * null extra filter adds nothing.
   */
  public String build(String extraFilter) {
    StringBuilder path = new StringBuilder("/data/").append(getTypeName());
    if (id != null) {
      path.append('/').append(encode(id));
    }
    List<String> parameters = new ArrayList<>();
    if (!includes.isEmpty()) {
      parameters.add("include=" + encode(String.join(",", includes)));
    }
    List<String> filters = new ArrayList<>();
    getFilter().ifPresent(filters::add);
    // A blank extra filter is dropped here so it cannot produce an empty group.
    if (extraFilter != null && !extraFilter.isBlank()) {
      filters.add(extraFilter);
    }
    if (id == null && !filters.isEmpty()) {
      // One filter is sent as is; several are each wrapped in parentheses and joined with ';',
      // RSQL's and: name==x plus id=gt=5 gives (name==x);(id=gt=5).
      String rsql = filters.size() == 1 ? filters.getFirst() : "(" + String.join(");(", filters) + ")";
      parameters.add("filter=" + encode(rsql));
    }
    if (id == null && !sortingRules.isEmpty()) {
      parameters.add("sort=" + encode(String.join(",", sortingRules)));
    }
    if (id == null && pageSize != null) {
      parameters.add("page[size]=" + pageSize);
    }
    if (id == null && pageNumber != null) {
      parameters.add("page[number]=" + pageNumber);
    }
    if (!parameters.isEmpty()) {
      path.append('?').append(String.join("&", parameters));
    }
    return path.toString();
  }

  private static String encode(String value) {
    // URLEncoder encodes form style, turning a space into "+"; replacing that with %20 keeps
    // spaces right in a query, while a literal "+" has already become %2B and is untouched.
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  @Override
  public String toString() {
    return build();
  }
}
