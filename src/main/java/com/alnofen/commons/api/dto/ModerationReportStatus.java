/*
 * Four states a ModerationReport's reportStatus can hold, written by name.
 */
package com.alnofen.commons.api.dto;

/** Where a moderation report stands. */
public enum ModerationReportStatus {
  AWAITING, PROCESSING, COMPLETED, DISCARDED
}
