/*
 * Gives the API beans a shared id and create and update times as JavaFX properties, each with a
 * getter, a setter and a property accessor that views can bind to. Every property names this bean
 * as its owner, and all three start as null.
 */
package com.alnofen.client.domain;

import java.time.OffsetDateTime;
import javafx.beans.property.*;

/** Base of the beans that stand for an API entity: its id and its create and update times. */
public abstract class AbstractEntityBean {

  /**
   * Boxed Integer, so the id can be null, as CoopService.toBean sets it when the API gives none.
   */
  private final ObjectProperty<Integer> id = new SimpleObjectProperty<>(this, "id");
  private final ObjectProperty<OffsetDateTime> createTime = new SimpleObjectProperty<>(this, "createTime");
  private final ObjectProperty<OffsetDateTime> updateTime = new SimpleObjectProperty<>(this, "updateTime");

  public Integer getId() {
    return id.get();
  }

  public void setId(Integer id) {
    this.id.set(id);
  }

  public ObjectProperty<Integer> idProperty() {
    return id;
  }

  public OffsetDateTime getCreateTime() {
    return createTime.get();
  }

  public void setCreateTime(OffsetDateTime createTime) {
    this.createTime.set(createTime);
  }

  public ObjectProperty<OffsetDateTime> createTimeProperty() {
    return createTime;
  }

  public OffsetDateTime getUpdateTime() {
    return updateTime.get();
  }

  public void setUpdateTime(OffsetDateTime updateTime) {
    this.updateTime.set(updateTime);
  }

  public ObjectProperty<OffsetDateTime> updateTimeProperty() {
    return updateTime;
  }
}
