package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps a short history of received application frames per device. An entry expires after 45 s, or
 * after 15 s once the device holds more than 50 entries.
 */
public class HMIPApplicationFrameDuplicationChecker {
	private static final long DUPLICATION_TIMEOUT = 45000; // 45 s
	private static final long MIN_DUPLICATION_TIMEOUT = 15000; // 15 s
	private static final int MAX_ENTRIES = 50;
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPApplicationFrameDuplicationChecker.class);
	private static HMIPApplicationFrameDuplicationChecker instance = null;
	/**
	 * key: device id value: frame History -> application frame header
	 */
	private Map<String, ConcurrentLinkedQueue<FrameHistoryEntry>> frameHistory = new HashMap<>();

	/**
	 * Returns the singleton instance of the ApplicationFrameDuplicationChecker
	 * 
	 * @return the singleton instance
	 */
	public static HMIPApplicationFrameDuplicationChecker getInstance() {
		if (instance == null)
			instance = new HMIPApplicationFrameDuplicationChecker();
		return instance;
	}

	/**
	 * Checks if the frame is duplicated in the history
	 * 
	 * @param deviceId
	 * @param header
	 * @param frame
	 * @param timestamp
	 * @return true if the frame is probably duplicated transmission, else false
	 */
	public boolean isFrameDuplicated(String deviceId, ApplicationHeader header, IHomeMaticIPFrame frame,
			long timestamp) {
		// Masked to 0..255 so a negative byte such as -1 becomes 255 and matches entries stored
		// the same way.
		int applicationSequenceNumber = header.getApplicationSequencenumber() & 0xff;
		HomeMaticIPFrameType frameType = frame.getFrameType();
		// Answers always count as responses, and status frames count only when they carry a
		// piggyback app ACK. The flag is part of the duplicate key.
		boolean response = frameType == HomeMaticIPFrameType.HMIP_APP_ANSWER;
		if (frameType == HomeMaticIPFrameType.HMIP_APP_STATUS)
			response = ((StatusFrame) frame).isPiggybackAppACK();

		// check for service frame types which should not be treated as duplicated
		if (frameType == HomeMaticIPFrameType.HMIP_APP_SERVICE && frame instanceof ServiceFrame)
			switch (((ServiceFrame) frame).getServiceType()) {
			case EMC_DATA:
			case REPORT_TEST_RESULT:
			case REPORT_TESTSTATUS:
				return false;
			default:
			}
		// A device's queue is created on its first frame and is kept even after it empties.
		ConcurrentLinkedQueue<FrameHistoryEntry> deviceFrameHistory;
		if (frameHistory.containsKey(deviceId))
			deviceFrameHistory = frameHistory.get(deviceId);
		else {
			deviceFrameHistory = new ConcurrentLinkedQueue<>();
			frameHistory.put(deviceId, deviceFrameHistory);
		}

		// Drops entries from the head while the oldest is older than 45 s, or older than 15 s with
		// more than 50 queued. At timestamp 100000, an entry from 54000 goes (46 s old), while one
		// from 80000 goes only if the queue is over the limit. The loop stops at the first entry
		// that is kept.
		if (deviceFrameHistory.size() > 0) {
			FrameHistoryEntry firstEntry = deviceFrameHistory.peek();
			while (firstEntry != null && firstEntry.getTimestamp() + DUPLICATION_TIMEOUT < timestamp
					|| firstEntry.getTimestamp() + MIN_DUPLICATION_TIMEOUT < timestamp
							&& deviceFrameHistory.size() > MAX_ENTRIES) {
				// delete entry if it is to old
				deviceFrameHistory.poll();
				if (deviceFrameHistory.size() <= 0)
					break;
				firstEntry = deviceFrameHistory.peek();
			}
		}
		// A duplicate is not added again, so the history keeps the time of the first copy.
		for (FrameHistoryEntry frameHistoryEntry : deviceFrameHistory) {
			if (frameHistoryEntry.isDuplicate(applicationSequenceNumber, frameType, response)) {
				logger.trace(
						"Frame with appSequenceNumber: " + applicationSequenceNumber + ", frameType: " + frameType.toString()
								                       + " and response: " + response + " is duplicate to a frame from " + new SimpleDateFormat("HH:mm:ss").format(new Date(frameHistoryEntry.getTimestamp())));
				return true;
			}
		}
		// Only frames not found in the history are recorded.
		deviceFrameHistory
				.add(new FrameHistoryEntry(applicationSequenceNumber, frameType, response, timestamp));
		return false;
	}

	/**
	 * Removes a possible answer to the given request from the history
	 * 
	 * @param accessPointId the access point id used for logging
	 * @param deviceId      the deviceID
	 * @param requestHeader the appheader of the request
	 */
	public void removePossibleAnswerFromHistory(String accessPointId, String deviceId, ApplicationHeader requestHeader) {
		// Removes at most one entry: the first response with the request's sequence number. An
		// answer with that number is then no longer treated as a duplicate.
		if (frameHistory.containsKey(deviceId)) {
			// history exists
			ConcurrentLinkedQueue<FrameHistoryEntry> deviceFrameHistory = frameHistory.get(deviceId);
			int applicationSequenceNumber = requestHeader.getApplicationSequencenumber() & 0xff;

			// check list for possible copy...
			FrameHistoryEntry entryToRemove = null;
			for (FrameHistoryEntry frameHistoryEntry : deviceFrameHistory) {
				if (frameHistoryEntry.getSequenceNumber() == applicationSequenceNumber && frameHistoryEntry.isResponse()) {
					entryToRemove = frameHistoryEntry;
					logger.debug("AP {}: Remove possible respone from history of suspended frame {}", accessPointId, requestHeader.toString());

					break;
				}
			}
			if (entryToRemove != null)
				deviceFrameHistory.remove(entryToRemove);
		}
	}

}
