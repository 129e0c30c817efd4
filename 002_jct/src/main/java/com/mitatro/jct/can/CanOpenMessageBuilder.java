/*
 * Starts from a new CanOpenMessage; build hands back that same instance, not a copy.
 */
package com.mitatro.jct.can;

public class CanOpenMessageBuilder extends MessageBuilderBase<CanOpenMessageBuilder> {
	public static CanOpenMessageBuilder message() {
		return new CanOpenMessageBuilder();
	}

	public CanOpenMessageBuilder() {
		super(new CanOpenMessage());
	}

	public CanOpenMessage build() {
		return getInstance();
	}

}
