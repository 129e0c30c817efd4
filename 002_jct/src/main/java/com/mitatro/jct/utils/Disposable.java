/*
 * Declares a single no-argument dispose method for implementers to define.
 */
package com.mitatro.jct.utils;

public interface Disposable {

	void dispose();
}
