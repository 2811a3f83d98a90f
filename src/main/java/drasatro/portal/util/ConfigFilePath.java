/*
 * Marker that carries one config file path and is kept at runtime, so reflection can read it.
 */
package drasatro.portal.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigFilePath {

	String value();
	
}
