/*
 * A proxy holding no concrete object, descriptor or parameters.
 */
package com.mitatro.jct.sharedresource;

public class SharedResourceDummy extends SharedResourceProxy<Object, Object, Object> {

	public SharedResourceDummy() {
		super(null, null, null);
	}

}
