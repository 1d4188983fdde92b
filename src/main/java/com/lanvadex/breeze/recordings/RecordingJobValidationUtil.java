/*
 * Checks whether a recording job status, or its encoder service status, may change from a stored
 * value to a proposed one. Both methods run the same steps: a null or unchanged current status
 * passes, a null next status or a final current status fails, an error (or, for jobs, a cancel)
 * passes, and otherwise the next status must sit later in an ordered list.
 */
package com.lanvadex.breeze.recordings;

import com.lanvadex.breeze.model.RecordingConversionJob;

import java.util.Arrays;
import java.util.List;

/**
 * Guards the status changes of recording conversion jobs so that neither the job status nor the
 * encoder service status moves backwards or leaves a final state.
 */
public class RecordingJobValidationUtil {
	private static final List<String> JOB_ORDER = Arrays.asList(RecordingConversionJob.STATUS_QUEUE,
		RecordingConversionJob.STATUS_PENDING, RecordingConversionJob.STATUS_DOWNLOADING, RecordingConversionJob.STATUS_COMPLETED);
	private static final List<String> JOB_FINAL = Arrays.asList(RecordingConversionJob.STATUS_COMPLETED,
		RecordingConversionJob.STATUS_ERROR, RecordingConversionJob.STATUS_CANCELLED);
	private static final List<String> ENCODER_ORDER = Arrays.asList("QUEUED", "WORKING", "COMPLETE");

	public static boolean validateStatusTransition(String current, String next) {
		if (current == null || current.equals(next))
			return true;
		if (next == null || JOB_FINAL.contains(current))
			return false;
		if (next.equals(RecordingConversionJob.STATUS_ERROR) || next.equals(RecordingConversionJob.STATUS_CANCELLED))
			return true;
		// Example: PENDING to DOWNLOADING gives 2 > 1 and is allowed, while PENDING back to QUEUE
		// gives 0 > 1 and is refused. A next status missing from the list gets -1 and is always
		// refused.
		return JOB_ORDER.indexOf(next) > JOB_ORDER.indexOf(current);
	}

	public static boolean validateEncoderServiceStatusTransition(String current, String next) {
		if (current == null || current.equals(next))
			return true;
		if (next == null || current.equals("ERROR") || current.equals("COMPLETE"))
			return false;
		if (next.equals("ERROR"))
			return true;
		return ENCODER_ORDER.indexOf(next) > ENCODER_ORDER.indexOf(current);
	}
}
