/*
 * Checks RecordingJobValidationUtil's two transition rules with pairs of old and new status, one
 * rule over RecordingConversionJob's job status constants and one over the encoder service's
 * status strings; each assertion is one allowed or refused move.
 */
package com.lanvadex.breeze.recordings;

import com.lanvadex.breeze.model.RecordingConversionJob;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecordingJobValidationUtilTest {
	@Test
	void jobStatusMovesOnlyForwardAndNeverLeavesAFinalState() {
		assertTrue(RecordingJobValidationUtil.validateStatusTransition(RecordingConversionJob.STATUS_QUEUE, RecordingConversionJob.STATUS_PENDING));
		// Staying at PENDING counts as allowed, so an unchanged status passes the check.
		assertTrue(RecordingJobValidationUtil.validateStatusTransition(RecordingConversionJob.STATUS_PENDING, RecordingConversionJob.STATUS_PENDING));
		// DOWNLOADING may go on to ERROR but not back to PENDING, an earlier stage.
		assertTrue(RecordingJobValidationUtil.validateStatusTransition(RecordingConversionJob.STATUS_DOWNLOADING, RecordingConversionJob.STATUS_ERROR));
		assertFalse(RecordingJobValidationUtil.validateStatusTransition(RecordingConversionJob.STATUS_DOWNLOADING, RecordingConversionJob.STATUS_PENDING));
		// COMPLETED and CANCELLED accept no further status, ERROR included.
		assertFalse(RecordingJobValidationUtil.validateStatusTransition(RecordingConversionJob.STATUS_COMPLETED, RecordingConversionJob.STATUS_DOWNLOADING));
		assertFalse(RecordingJobValidationUtil.validateStatusTransition(RecordingConversionJob.STATUS_CANCELLED, RecordingConversionJob.STATUS_ERROR));
	}

	@Test
	void encoderServiceStatusMovesOnlyForward() {
		// With no old status (null), WORKING is accepted, and QUEUED and WORKING may both move on
		// to a final COMPLETE or ERROR.
		assertTrue(RecordingJobValidationUtil.validateEncoderServiceStatusTransition(null, "WORKING"));
		assertTrue(RecordingJobValidationUtil.validateEncoderServiceStatusTransition("QUEUED", "COMPLETE"));
		assertTrue(RecordingJobValidationUtil.validateEncoderServiceStatusTransition("WORKING", "ERROR"));
		// WORKING cannot return to QUEUED, and ERROR cannot move on to WORKING.
		assertFalse(RecordingJobValidationUtil.validateEncoderServiceStatusTransition("WORKING", "QUEUED"));
		assertFalse(RecordingJobValidationUtil.validateEncoderServiceStatusTransition("ERROR", "WORKING"));
	}
}
