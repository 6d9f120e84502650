/*
 * Reads, files and edits moderation reports through the API accessor, converting between the
 * client's report beans and the API's report DTOs with the mapper. Both list queries share one
 * navigator that asks for the reporter, last moderator, reported users and game to be included,
 * and they differ only in their filter. Each call returns a CompletableFuture built from the
 * accessor's reactive result, and every mapping gets a new cycle-avoiding mapping context.
 */
package com.alnofen.client.reporting;

import com.alnofen.client.api.GapApiAccessor;
import com.alnofen.client.domain.ModerationReportBean;
import com.alnofen.client.mapstruct.CycleAvoidingMappingContext;
import com.alnofen.client.mapstruct.ModerationReportMapper;
import com.alnofen.commons.api.dto.ModerationReport;
import com.alnofen.commons.api.dto.ModerationReportStatus;
import com.alnofen.commons.api.elide.ElideNavigator;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Moderation reports of the game's API (JSON:API type moderationReport) with their reporter,
 * reported users, last moderator and game: the moderators' list, a moderator's edit of status and
 * notes, and a user's own reports and new report.
 */
@Service
@RequiredArgsConstructor
public class ModerationService {

  private final GapApiAccessor gapApiAccessor;
  private final ModerationReportMapper moderationReportMapper;

  /** The reports in one of these statuses. */
  public CompletableFuture<List<ModerationReportBean>> getAllModerationReports(Collection<ModerationReportStatus> statuses) {
    // Filters on reportStatus being one of the given statuses.
    return getReports(navigator().setFilter(ElideNavigator.qBuilder().<ModerationReportStatus>enumeration("reportStatus").in(statuses)));
  }

  /** The reports this player made. */
  public CompletableFuture<List<ModerationReportBean>> getModerationReports(int reporterId) {
    // Filters on the reporter's id, so only reports this player filed are returned.
    return getReports(navigator().setFilter(ElideNavigator.qBuilder().intNum("reporter.id").eq(reporterId)));
  }

  /** Files a new report; the API sets its reporter and status. */
  public CompletableFuture<ModerationReportBean> postModerationReport(ModerationReportBean report) {
    ModerationReport dto = moderationReportMapper.map(report, new CycleAvoidingMappingContext());
    // The created report the API sends back is mapped to a bean, so the caller gets the values the
    // API set, such as its reporter and status.
    return gapApiAccessor.post(ElideNavigator.of(ModerationReport.class).collection(), dto)
        .map(created -> moderationReportMapper.map(created, new CycleAvoidingMappingContext()))
        .toFuture();
  }

  /** Stores the report's status, public note and private note. */
  public CompletableFuture<Void> updateModerationReport(ModerationReportBean report) {
    // The DTO carries only the id, the status and both notes; the reporter, reported users and
    // game are left unset.
    ModerationReport dto = new ModerationReport();
    dto.setId(String.valueOf(report.getId()));
    dto.setReportStatus(report.getReportStatus());
    dto.setModeratorNotice(report.getModeratorNotice());
    dto.setModeratorPrivateNote(report.getModeratorPrivateNote());
    // The PATCH goes to the report's own resource, addressed by the id as a string.
    return gapApiAccessor.patch(ElideNavigator.of(ModerationReport.class).id(dto.getId()), dto).toFuture();
  }

  private ElideNavigator<ModerationReport> navigator() {
    // Including the related resources lets the mapper fill each bean's reporter, moderator,
    // reported users and game from one request.
    return ElideNavigator.of(ModerationReport.class).collection()
        .addInclude("reporter")
        .addInclude("lastModerator")
        .addInclude("reportedUsers")
        .addInclude("game");
  }

  private CompletableFuture<List<ModerationReportBean>> getReports(ElideNavigator<ModerationReport> navigator) {
    // Collects all returned reports into one list before mapping, so the future completes once
    // with the whole list.
    return gapApiAccessor.getMany(navigator).collectList()
        .map(reports -> moderationReportMapper.mapDtos(reports, new CycleAvoidingMappingContext()))
        .toFuture();
  }
}
