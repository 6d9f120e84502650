/*
 * Carries the review statistics of one item as JavaFX float and integer properties, each with a
 * getter, a setter and a property accessor. The values arrive ready-made: nothing here computes
 * one figure from another or keeps them consistent, so a caller that changes one must set the
 * related ones as well.
 */
package com.alnofen.client.domain;

import javafx.beans.property.*;

/** The review statistics of a map, mod or replay. */
public class ReviewsSummaryBean extends AbstractEntityBean {

  /**
   * Every float field here starts at 0.0 and keeps exactly the value it is given.
   */
  private final FloatProperty positive = new SimpleFloatProperty(this, "positive");
  private final FloatProperty negative = new SimpleFloatProperty(this, "negative");
  private final FloatProperty score = new SimpleFloatProperty(this, "score");
  private final FloatProperty averageScore = new SimpleFloatProperty(this, "averageScore");
  /**
   * Not linked to any loaded list of reviews; it changes only through setReviews on this bean.
   */
  private final IntegerProperty reviews = new SimpleIntegerProperty(this, "reviews");
  private final FloatProperty lowerBound = new SimpleFloatProperty(this, "lowerBound");

  public float getPositive() {
    return positive.get();
  }

  public void setPositive(float positive) {
    this.positive.set(positive);
  }

  public FloatProperty positiveProperty() {
    return positive;
  }

  public float getNegative() {
    return negative.get();
  }

  public void setNegative(float negative) {
    this.negative.set(negative);
  }

  public FloatProperty negativeProperty() {
    return negative;
  }

  public float getScore() {
    return score.get();
  }

  public void setScore(float score) {
    this.score.set(score);
  }

  public FloatProperty scoreProperty() {
    return score;
  }

  public float getAverageScore() {
    return averageScore.get();
  }

  public void setAverageScore(float averageScore) {
    this.averageScore.set(averageScore);
  }

  public FloatProperty averageScoreProperty() {
    return averageScore;
  }

  public int getReviews() {
    return reviews.get();
  }

  public void setReviews(int reviews) {
    this.reviews.set(reviews);
  }

  public IntegerProperty reviewsProperty() {
    return reviews;
  }

  public float getLowerBound() {
    return lowerBound.get();
  }

  public void setLowerBound(float lowerBound) {
    this.lowerBound.set(lowerBound);
  }

  public FloatProperty lowerBoundProperty() {
    return lowerBound;
  }
}
