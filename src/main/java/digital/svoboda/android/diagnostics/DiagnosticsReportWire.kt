/*
 * Turns a captured diagnostic report into a hand-built UTF-8 JSON body, or returns null when any
 * check fails. encode first screens the report itself. If a connection journey is attached, it
 * then checks it through validJourney, which runs validRows over both the attempt list and the
 * probe list. Only after every check passes are the flat fields written, with appendJourney and
 * appendJourneyRows adding the nested journey object. The finished bytes are then held to a size
 * cap that depends on whether a journey is present, and controlBytesBucket supplies the coarse
 * byte buckets that the journey check compares against.
 */
package digital.svoboda.android.diagnostics

object DiagnosticsReportWire {
    /** Encodes the report as UTF-8 JSON, or returns null when it is invalid or too large. */
    fun encode(
        report: CapturedDiagnosticReport,
        nowEpochSeconds: Long,
        catalog: VerifierAdmittedDiagnosticCatalog,
        format: DiagnosticWireFormat = DiagnosticWireFormat.LegacyV1,
    ): ByteArray? {
        // Rejects the report unless: the event id is version 4 with variant 2; the attempt time
        // lies between 0 and now; build and OS major are in range; the stage is not OutboundDial;
        // the route is still admitted by the catalog; and the age, counted from the start of the
        // attempt's hour, is at most 48 hours. For example, an attempt at 9000 s counts from 7200
        // s, so now = 180000 passes and now = 180001 fails.
        if (report.eventId.version() != 4 ||
            report.eventId.variant() != 2 ||
            report.attemptEpochSeconds !in 0..nowEpochSeconds ||
            report.appBuild <= 0 ||
            report.osMajor !in 1..255 ||
            report.stage == WireStage.OutboundDial ||
            nowEpochSeconds - (report.attemptEpochSeconds / HOUR_SECONDS) * HOUR_SECONDS >
            MAX_AGE_SECONDS ||
            !report.route.stillAdmitted(catalog)
        ) {
            return null
        }
        val journey = report.journey
        // A journey is encoded only in the V1WithPlatform format, and an invalid journey rejects
        // the whole report rather than being dropped.
        if (journey != null && (
                format != DiagnosticWireFormat.V1WithPlatform ||
                    !journey.validJourney(report, catalog)
                )
        ) {
            return null
        }
        // A journey with no attempts marks the report as having no route: route_id becomes the
        // fixed no-route marker and transport takes the Unknown wire value.
        val legacyNoRoute = journey?.attempts?.isEmpty() == true
        // Truncating division gives whole hours since the epoch, so 9000 s becomes hour 2 and the
        // exact second is not sent.
        val epochHour = report.attemptEpochSeconds / HOUR_SECONDS
        val json = buildString {
            // Schema version is 1 without a journey, 3 when the journey uses V3, and otherwise 2.
            append("""{"v":${if (journey == null) 1 else if (journey.usesV3) 3 else 2},""")
            append(""""event_id":"""").append(report.eventId).append('"')
            append(""","epoch_hour":""").append(epochHour)
            append(""","route_id":"""")
                .append(if (legacyNoRoute) "no-route" else report.route.opaqueRouteCode)
                .append('"')
            append(""","manifest_revision":""").append(report.route.manifestRevision)
            append(""","transport":"""")
                .append(if (legacyNoRoute) WireStage.Unknown.wire else report.route.transport.wire)
                .append('"')
            append(""","result":"""").append(report.result.wire).append('"')
            append(""","stage":"""").append(report.stage.wire).append('"')
            append(""","control_bytes_bucket":"""")
                .append(report.controlBytesBucket.wire).append('"')
            append(""","network":"""").append(report.attemptNetwork.wire).append('"')
            append(""","app_build":""").append(report.appBuild)
            append(""","os_major":""").append(report.osMajor)
            if (format == DiagnosticWireFormat.V1WithPlatform) {
                // Legacy v1 omits the platform field.
                append(""","platform":"android"""")
            }
            if (journey != null) appendJourney(this, journey)
            append('}')
        }
        val bytes = json.toByteArray(Charsets.UTF_8)
        // Reports without a journey must fit in 1023 bytes, while journey reports may use up to
        // 32768.
        val maximumBytes = if (journey == null) {
            MAX_BODY_BYTES
        } else {
            MAX_JOURNEY_BODY_BYTES
        }
        if (bytes.size > maximumBytes) return null
        return bytes
    }

    /**
     * Checks that a journey is consistent within itself and agrees with the report's top-level
     * fields; any mismatch returns false.
     */
    private fun CapturedConnectionJourney.validJourney(
        report: CapturedDiagnosticReport,
        catalog: VerifierAdmittedDiagnosticCatalog,
    ): Boolean {
        // The first traffic time must be present exactly when the outcome is Success, and attempts
        // plus probes together may not exceed MAX_ATTEMPTS. Probes are checked with
        // requirePositiveBytes true, attempts with false.
        if (connectionId.version() != 4 || connectionId.variant() != 2 ||
            durationMs !in 0L..CapturedConnectionJourney.MAX_MILLIS ||
            attempts.size + probes.size > CapturedConnectionJourney.MAX_ATTEMPTS ||
            (firstTrafficMs != null) != (outcome == WireResult.Success) ||
            !attempts.validRows(this, report, catalog, requirePositiveBytes = false) ||
            !probes.validRows(this, report, catalog, true)
        ) return false
        // With no attempts, the report's result, stage and byte bucket must all be Unknown,
        // matching the no-route form that encode writes.
        val last = attempts.lastOrNull()
            ?: return report.result == WireResult.Unknown &&
                report.stage == WireStage.Unknown &&
                report.controlBytesBucket == WireBytesBucket.Unknown
        // The last attempt stands for the report. Its route must be the very same object
        // (reference equality), and its result, stage and byte bucket must match the report's; for
        // example, 20000 control bytes requires From16To64KiB.
        if (last.route !== report.route || last.result != report.result || last.stage != report.stage ||
            report.controlBytesBucket != controlBytesBucket(last.controlBytes)
        ) return false
        // First traffic must fall inside the last attempt's time span, and that attempt must be a
        // success with positive control bytes.
        if (firstTrafficMs != null &&
            (
                last.result != WireResult.Success ||
                    (last.controlBytes ?: 0) <= 0 ||
                    last.startedMs > firstTrafficMs ||
                    firstTrafficMs > last.finishedMs
                )
        ) return false
        return true
    }

    /**
     * Checks each row's timing, bytes and failure against the journey; probes pass
     * requirePositiveBytes = true and attempts pass false.
     */
    private fun List<CapturedJourneyAttempt>.validRows(
        journey: CapturedConnectionJourney,
        report: CapturedDiagnosticReport,
        catalog: VerifierAdmittedDiagnosticCatalog,
        requirePositiveBytes: Boolean,
    ): Boolean {
        // previous is the earliest allowed start for the next row, beginning at 0.
        var previous = 0L
        for (row in this) {
            // Without V3, every row must share the report route's manifest revision. OutboundDial
            // is always rejected for attempts, and allowed for probes only when control bytes are
            // 0 or null. A failure kind is allowed only for results that canExplainStartupFailure.
            if ((!journey.usesV3 && row.route.manifestRevision != report.route.manifestRevision) ||
                !row.route.stillAdmitted(catalog) ||
                row.startedMs !in previous..journey.durationMs ||
                row.finishedMs !in row.startedMs..journey.durationMs ||
                (
                    requirePositiveBytes &&
                        row.result == WireResult.Success &&
                        (row.controlBytes ?: 0) <= 0
                    ) ||
                (
                    row.stage == WireStage.OutboundDial &&
                        (!requirePositiveBytes || (row.controlBytes ?: 0) != 0)
                    ) ||
                (row.controlBytes != null && row.controlBytes !in 0..CapturedConnectionJourney.MAX_CONTROL_BYTES) ||
                (row.failure != null && !row.result.canExplainStartupFailure)
            ) return false
            // Attempts must not overlap, since each must start at or after the previous one
            // finished: (0,50) then (50,80) passes, but (0,50) then (40,80) fails. Probes only
            // need non-decreasing starts, so that second pair passes for them.
            previous = if (requirePositiveBytes) row.startedMs else row.finishedMs
        }
        return true
    }

    private fun appendJourney(
        builder: StringBuilder,
        journey: CapturedConnectionJourney,
    ) {
        // StringBuilder writes a null first_traffic_ms as the literal null, which is valid JSON.
        builder.append(",\"journey\":{")
            .append("\"connection_id\":\"").append(journey.connectionId).append('"')
            .append(",\"kind\":\"").append(journey.kind.wire).append('"')
            .append(",\"outcome\":\"").append(journey.outcome.wire).append('"')
            .append(",\"duration_ms\":").append(journey.durationMs)
            .append(",\"first_traffic_ms\":").append(journey.firstTrafficMs)
            .append(",\"attempts\":")
        appendJourneyRows(builder, journey.attempts, journey.usesV3)
        // Probes are written only for V3 journeys; earlier versions carry attempts alone, although
        // their probes were still validated and counted.
        if (journey.usesV3) {
            builder.append(",\"probes\":")
            appendJourneyRows(builder, journey.probes, true)
        }
        builder.append('}')
    }

    private fun appendJourneyRows(
        builder: StringBuilder,
        rows: List<CapturedJourneyAttempt>,
        includeRevision: Boolean,
    ) {
        builder.append('[')
        rows.forEachIndexed { index, row ->
            if (index != 0) builder.append(',')
            builder.append("""{"route_id":"""").append(row.route.opaqueRouteCode).append('"')
            // Probes and V3 attempts carry their own manifest revision; other attempts must share
            // the report's revision, as validRows enforces.
            if (includeRevision) {
                builder.append(""","manifest_revision":""")
                    .append(row.route.manifestRevision)
            }
            builder.append(""","transport":"""").append(row.route.transport.wire).append('"')
                .append(""","result":"""").append(row.result.wire).append('"')
                .append(""","stage":"""").append(row.stage.wire).append('"')
                .append(""","failure_kind":""")
            if (row.failure == null) builder.append("null") else builder.append('"').append(row.failure.wire).append('"')
            // A null control byte count is written as JSON null.
            builder.append(""","control_bytes":""").append(row.controlBytes)
                .append(""","started_ms":""").append(row.startedMs)
                .append(""","finished_ms":""").append(row.finishedMs).append('}')
        }
        builder.append(']')
    }

    private const val HOUR_SECONDS = 3_600L
    /**
     * 48 hours, counted from the start of the attempt's hour.
     */
    private const val MAX_AGE_SECONDS = 172_800L
    private const val MAX_BODY_BYTES = 1_023
    private const val MAX_JOURNEY_BODY_BYTES = 32_768
}

/**
 * Maps a byte count to a bucket: null is Unknown, 0 is None, 16383 is Below16KiB, 16384 through
 * 65535 is From16To64KiB, and anything from 65536 up is From64To256KiB.
 */
internal fun controlBytesBucket(bytes: Int?): WireBytesBucket = when {
    bytes == null -> WireBytesBucket.Unknown
    bytes == 0 -> WireBytesBucket.None
    bytes < 16_384 -> WireBytesBucket.Below16KiB
    bytes < 65_536 -> WireBytesBucket.From16To64KiB
    else -> WireBytesBucket.From64To256KiB
}
