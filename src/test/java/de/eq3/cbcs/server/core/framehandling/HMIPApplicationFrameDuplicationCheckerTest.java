/*
 * Exercises HMIPApplicationFrameDuplicationChecker, which decides for each device string whether
 * an application frame was seen before, using timestamps in milliseconds supplied by the caller.
 * Frames differ by type and sequence number, status frames also by the piggyback acknowledgement,
 * and some service types are never flagged. Because getInstance gives one shared checker, each
 * test uses its own device names so history from one cannot affect another.
 */
package de.eq3.cbcs.server.core.framehandling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;

import org.junit.Test;

public class HMIPApplicationFrameDuplicationCheckerTest {
	private final HMIPApplicationFrameDuplicationChecker checker = HMIPApplicationFrameDuplicationChecker.getInstance();

	private static ApplicationHeader header(HomeMaticIPFrameType type, int sequenceNumber) {
		// All-zero addresses and no answer requested, so only type and sequence number vary
		// between frames.
		return new ApplicationHeader(new byte[3], new byte[3], type, false, (byte) sequenceNumber);
	}

	private boolean check(String device, MacFrame frame, long timestamp) {
		return checker.isFrameDuplicated(device, (ApplicationHeader) frame.getHeader(), frame, timestamp);
	}

	private static MacFrame frame(HomeMaticIPFrameType type, int sequenceNumber) {
		return new ApplicationFrame(header(type, sequenceNumber));
	}

	private static MacFrame status(int sequenceNumber, boolean piggybackAck) {
		return new StatusFrame(header(HomeMaticIPFrameType.HMIP_APP_STATUS, sequenceNumber), piggybackAck, new byte[0]);
	}

	private static MacFrame service(ServiceType type) {
		// Every service frame uses sequence number 9, so only the service type tells them apart.
		return new ServiceFrame(header(HomeMaticIPFrameType.HMIP_APP_SERVICE, 9), type, new byte[0]);
	}

	@Test
	public void sameSequenceNumberAndTypeWithinTimeoutIsDuplicate() {
		// Trace: ANSWER 200 at 1000 is new; the same at 40000 is a duplicate, so 39000 ms is still
		// within the timeout; sequence 201, another type or another device are not duplicates.
		assertFalse(check("dup", frame(HomeMaticIPFrameType.HMIP_APP_ANSWER, 200), 1000));
		assertTrue(check("dup", frame(HomeMaticIPFrameType.HMIP_APP_ANSWER, 200), 40000));
		assertFalse(check("dup", frame(HomeMaticIPFrameType.HMIP_APP_ANSWER, 201), 40000));
		assertFalse(check("dup", frame(HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND, 200), 40000));
		assertFalse(check("dup-other-device", frame(HomeMaticIPFrameType.HMIP_APP_ANSWER, 200), 40000));
	}

	@Test
	public void answerAndRequestAreToldApart() {
		// Status 5 without and with piggyback acknowledgement are both new at 1000, so they are
		// kept apart; each repeated at 2000 is a duplicate.
		assertFalse(check("ack", status(5, false), 1000));
		assertFalse(check("ack", status(5, true), 1000));
		assertTrue(check("ack", status(5, true), 2000));
		assertTrue(check("ack", status(5, false), 2000));

		assertFalse(check("remove", frame(HomeMaticIPFrameType.HMIP_APP_ANSWER, 7), 1000));
		// Removing with a LEVEL_COMMAND header of sequence 7 clears the ANSWER 7 recorded for this
		// device, so it counts as new again.
		checker.removePossibleAnswerFromHistory("AP", "remove", header(HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND, 7));
		assertFalse(check("remove", frame(HomeMaticIPFrameType.HMIP_APP_ANSWER, 7), 2000));
	}

	@Test
	public void testAndEmcServicesAreNeverDuplicates() {
		for (ServiceType type : new ServiceType[] { ServiceType.EMC_DATA, ServiceType.REPORT_TEST_RESULT,
				ServiceType.REPORT_TESTSTATUS }) {
			// These three types are never flagged, even 1 ms apart, while REBOOT repeated 1 ms
			// later is.
			assertFalse(check("service", service(type), 1000));
			assertFalse(check("service", service(type), 1001));
		}
		assertFalse(check("service", service(ServiceType.REBOOT), 1000));
		assertTrue(check("service", service(ServiceType.REBOOT), 1001));
	}

	@Test
	public void entriesExpire() {
		assertFalse(check("expiry", frame(HomeMaticIPFrameType.HMIP_APP_ANSWER, 1), 0));
		// 45001 ms later the entry is gone, unlike the 39000 ms case above, so the timeout lies
		// between the two.
		assertFalse(check("expiry", frame(HomeMaticIPFrameType.HMIP_APP_ANSWER, 1), 45001));

		// beyond 50 entries the ones older than 15 s go
		for (int i = 0; i <= 50; i++)
			assertFalse(check("full", frame(HomeMaticIPFrameType.HMIP_APP_STATUS_REQUEST, i), 0));
		// i from 0 to 50 gives 51 entries at time 0, one over 50; at 14000 sequence 0 is still a
		// duplicate, at 15001 it is not.
		assertTrue(check("full", frame(HomeMaticIPFrameType.HMIP_APP_STATUS_REQUEST, 0), 14000));
		assertFalse(check("full", frame(HomeMaticIPFrameType.HMIP_APP_STATUS_REQUEST, 0), 15001));
	}
}
