/*
 * Checks that Condition.deploy holds back a verticle marked @WaitForCondition until a verticle
 * whose start method carries @EnsuresCondition for that name calls Condition.fulfilled. The three
 * verticles form a chain: First fulfils "test.first" after a timer, which releases Provider, which
 * fulfils "test.ready", which releases Waiter. Each records its start in the shared started list,
 * and that list must come out in chain order even though Waiter is passed to deploy first.
 */
package de.eq3.cbcs.vertx.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;

public class ConditionTest {

	/**
	 * A copy-on-write list because the verticles append from Vert.x threads while the test thread
	 * reads it.
	 */
	static final List<String> started = new CopyOnWriteArrayList<>();

	/**
	 * Static so the verticle instances can reach it; the test replaces it before each deploy.
	 */
	static CountDownLatch waiterStarted;

	@WaitForCondition("test.ready")
	public static class Waiter extends AbstractVerticle {
		@Override
		public void start() {
			started.add("waiter");
			waiterStarted.countDown();
		}
	}

	@WaitForCondition("test.first")
	public static class Provider extends AbstractVerticle {
		@Override
		@EnsuresCondition("test.ready")
		public void start() {
			started.add("provider");
			Condition.fulfilled(this);
		}
	}

	public static class First extends AbstractVerticle {
		@Override
		@EnsuresCondition("test.first")
		public void start() {
			// The 200 ms delay leaves Provider and Waiter deployable long before "test.first"
			// holds, so starting them too early would show in the recorded order.
			vertx.setTimer(200, id -> {
				started.add("first");
				Condition.fulfilled(this);
			});
		}
	}

	private final Vertx vertx = Vertx.vertx();

	@After
	public void close() {
		vertx.close();
	}

	@Test
	public void aWaitingVerticleIsDeployedOnlyAfterItsConditionIsFulfilled() throws Exception {
		// The static list outlives a single test run in the JVM, so it is emptied first.
		started.clear();
		waiterStarted = new CountDownLatch(1);
		Condition.deploy(vertx, new Waiter(), new Provider(), new First());
		// The 5-second bound turns a condition that is never fulfilled into a failure instead of a
		// hang.
		assertTrue(waiterStarted.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("first", "provider", "waiter"), started);
	}
}
