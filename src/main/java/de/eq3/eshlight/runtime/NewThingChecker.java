/*
 * Polls the runtime on its own thread after a scan or gateway request and lowers the runtime's
 * scanning flag once discovery seems done. Every round sleeps 5 s, then checks the first bridge of
 * the binding. Once that bridge is online it waits another 5 s and compares the total thing count
 * with the last count, stopping when it stays the same. Rounds with no bridge or an offline one
 * share a counter that gives up after about a minute.
 */
package de.eq3.eshlight.runtime;

import java.util.List;

import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewThingChecker implements Runnable {
	
	private Logger logger = LoggerFactory.getLogger(NewThingChecker.class);

	private ESHLightRuntime runtime = null;
	/**
	 * Counts all things in the registry, not just this binding's; set first in the constructor.
	 * Example: baseline 3, bridge online, count 5 after the wait, so lastcount becomes 5; next
	 * round the count is still 5, so the checker stops.
	 */
	private int lastcount = -1;
	private String scanBindingId;
	
	public NewThingChecker(ESHLightRuntime runtime, String scanBindingId) {
		this.runtime=runtime;
		this.scanBindingId=scanBindingId;
		lastcount=runtime.getThings().size();
	}

	@Override
	public void run() {
		boolean stop = false;
		int loopcount = 0;
		while (!stop) {
			try {
				Thread.sleep(5000); // give a chance to create the gateway
				List<Thing> bridges = runtime.getBridges(scanBindingId);
				if (bridges != null && bridges.size() != 0) {
					// Only the first bridge found is checked.
					Thing thing = bridges.get(0);
					ThingStatus status = thing.getStatus();
					if (status.equals(ThingStatus.ONLINE)) {
						Thread.sleep(5000);
						if (runtime.getThings().size() == lastcount) {
							logger.debug("no more things found, count={}",lastcount);
							stop = true;
							runtime.setScanning(new Boolean(false));
						}
						else {
							logger.debug("still more things ");
							lastcount = runtime.getThings().size();
						}
					}
					else  {
						// loopcount starts at 0 and rises on each failing round, so the 13th
						// failing round stops, after about 65 s; online rounds do not reset it.
						if (loopcount == 12) { // try for about a minute to gain connection to light bulbs
							stop=true;
							runtime.setScanning(new Boolean(false));
						}
						else {
							loopcount++;
						}
					}
				}
				else {
					if (loopcount == 12) { // try for about a minute to create gateway
						stop=true;
						runtime.setScanning(new Boolean(false));
					}
					else {
						loopcount++;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

}
