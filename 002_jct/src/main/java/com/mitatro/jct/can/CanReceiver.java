/*
 * Callback that receives each CAN message; as a functional interface it can be a lambda.
 */
package com.mitatro.jct.can;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;

@FunctionalInterface
public interface CanReceiver {
	void accept(CanOpenMessage message) throws JctProtocolException, JctResourceException;
}
