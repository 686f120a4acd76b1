package de.eq3.cbcs.vertx.contract;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Verticle;
import io.vertx.core.Vertx;

/**
 * Deploys verticles in the order their conditions give: a verticle annotated with {@link WaitForCondition} waits
 * until every named condition is fulfilled; a verticle whose start method carries {@link EnsuresCondition}
 * fulfils that condition by calling {@link #fulfilled}. The state is kept per Vertx instance.
 */
public final class Condition {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(Condition.class);

	/**
	 * Weakly keyed by the Vertx instance, so the state of a discarded instance can be collected;
	 * both maps change only under the lock on Condition.class.
	 */
	private static final Map<Vertx, Set<String>> fulfilledConditions = new WeakHashMap<>();

	private static final Map<Vertx, List<Verticle>> waitingVerticles = new WeakHashMap<>();

	private Condition() {
	}

	/** Deploys each verticle now, or once the conditions it waits for are fulfilled. */
	public static void deploy(Vertx vertx, Verticle... verticles) {
		List<Verticle> ready = new ArrayList<>();
		synchronized (Condition.class) {
			for (Verticle verticle : verticles) {
				if (conditionsHold(vertx, verticle)) {
					ready.add(verticle);
				} else {
					logger.info("Verticle {} waits for {}", verticle.getClass().getName(),
							Arrays.toString(verticle.getClass().getAnnotation(WaitForCondition.class).value()));
					waitingVerticles.computeIfAbsent(vertx, v -> new ArrayList<>()).add(verticle);
				}
			}
		}
		// Deployment runs after leaving the lock, so the lock is not held while vert.x starts
		// verticles.
		ready.forEach(verticle -> deployNow(vertx, verticle));
	}

	/**
	 * Marks the condition that the start method of the verticle ensures as fulfilled and deploys the verticles that
	 * waited for it. A verticle without {@link EnsuresCondition} changes nothing.
	 */
	public static void fulfilled(Verticle verticle) {
		// Conditions only accumulate; none is ever removed.
		String condition = ensuredCondition(verticle.getClass());
		if (condition == null) {
			return;
		}
		Vertx vertx = verticle.getVertx();
		List<Verticle> ready = new ArrayList<>();
		synchronized (Condition.class) {
			fulfilledConditions.computeIfAbsent(vertx, v -> new HashSet<>()).add(condition);
			logger.info("Condition {} fulfilled", condition);
			// Each waiting verticle is checked against all fulfilled conditions, so one that waits
			// for two is deployed only after the second.
			List<Verticle> waiting = waitingVerticles.getOrDefault(vertx, new ArrayList<>());
			for (Iterator<Verticle> it = waiting.iterator(); it.hasNext();) {
				Verticle candidate = it.next();
				if (conditionsHold(vertx, candidate)) {
					it.remove();
					ready.add(candidate);
				}
			}
		}
		ready.forEach(candidate -> deployNow(vertx, candidate));
	}

	private static boolean conditionsHold(Vertx vertx, Verticle verticle) {
		// Read from the concrete class only, because WaitForCondition is not inherited; an empty
		// list holds at once.
		WaitForCondition waitFor = verticle.getClass().getAnnotation(WaitForCondition.class);
		return waitFor == null || fulfilledConditions.getOrDefault(vertx, new HashSet<>())
				.containsAll(Arrays.asList(waitFor.value()));
	}

	private static String ensuredCondition(Class<?> clazz) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				EnsuresCondition ensures = method.getAnnotation(EnsuresCondition.class);
				// The first annotated method named start wins, searching from the class up through
				// its superclasses.
				if (ensures != null && method.getName().equals("start")) {
					return ensures.value();
				}
			}
		}
		return null;
	}

	private static void deployNow(Vertx vertx, Verticle verticle) {
		logger.info("Deploying verticle {}", verticle.getClass().getName());
		vertx.deployVerticle(verticle, result -> {
			if (result.failed()) {
				// The Throwable as last argument is logged with its stack trace; any condition
				// this verticle would ensure stays unfulfilled.
				logger.error("Deployment of verticle {} failed", verticle.getClass().getName(), result.cause());
			}
		});
	}
}
