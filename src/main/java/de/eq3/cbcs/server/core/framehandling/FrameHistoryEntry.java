package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;

/**
 * One received application frame in the history of a device, as the
 * {@link HMIPApplicationFrameDuplicationChecker} keeps it.
 */
public class FrameHistoryEntry {
	/**
	 * All fields are final, so an entry never changes after it is kept.
	 */
	private final int sequenceNumber;
	private final HomeMaticIPFrameType frameType;
	private final boolean response;
	private final long timestamp;

	public FrameHistoryEntry(int sequenceNumber, HomeMaticIPFrameType frameType, boolean response, long timestamp) {
		this.sequenceNumber = sequenceNumber;
		this.frameType = frameType;
		this.response = response;
		this.timestamp = timestamp;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public HomeMaticIPFrameType getFrameType() {
		return frameType;
	}

	public boolean isResponse() {
		return response;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return true if a frame with these values repeats this entry: same application sequence number, frame type and
	 *         answer-or-request
	 */
	public boolean isDuplicate(int sequenceNumber, HomeMaticIPFrameType frameType, boolean response) {
		// The timestamp is not compared, so whether an entry is too old to count is up to the
		// caller. A request and an answer with the same number and type do not repeat each other.
		return this.sequenceNumber == sequenceNumber && this.frameType == frameType && this.response == response;
	}
}
