package de.eq3.cbcs.vertx.contract;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A verticle with this annotation is deployed by {@link Condition#deploy} only once all named conditions hold.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WaitForCondition {
	/**
	 * Not inherited, so only the verticle's own class counts; an empty array deploys at once.
	 */
	String[] value();
}
