/*
 * Feeds Trigger conditions hand-picked previous and current values, and checks that a TriggerState
 * latches once it fires. The bit triggers look at bit 2, which is value 4. The change triggers
 * compare against a previous value and never fire without one.
 */
package com.mitatro.jct.sampling;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.od.OdAddress;

import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The trigger conditions the samplers start on. */
class TriggerTest {

	private static final OdAddress ADDRESS = new OdAddress(0x2001, 0);

	@Test
	void edgeAndChangeTriggersNeedAPreviousValue() {
		Trigger raising = Trigger.onBitRaising(ADDRESS, 2);
		assertFalse(raising.evaluate(Optional.empty(), 4));
		assertTrue(raising.evaluate(Optional.of(0L), 4));
		assertFalse(raising.evaluate(Optional.of(4L), 0));
		assertTrue(Trigger.onBitFalling(ADDRESS, 2).evaluate(Optional.of(4L), 0));
		Trigger upward = Trigger.onValueChangeOneDirection(ADDRESS, 5);
		// The one-direction change must exceed its step: 10 to 16 differs by 6 and fires, while 10
		// to 15 differs by exactly 5 and does not.
		assertTrue(upward.evaluate(Optional.of(10L), 16));
		assertFalse(upward.evaluate(Optional.of(10L), 15));
		assertTrue(Trigger.onValueChangeOneDirection(ADDRESS, -5).evaluate(Optional.of(16L), 10));
		// A negative step also covers falling values when the direction is any: 10 to 3 differs by
		// 7.
		assertTrue(Trigger.onValueChangeAnyDirection(ADDRESS, -5).evaluate(Optional.of(10L), 3));
	}

	@Test
	void triggerStateLatchesAndAddresslessTriggersNeedNoData() {
		TriggerState state = new TriggerState(Trigger.onValueBigger(ADDRESS, 10));
		assertTrue(state.needsDataFromAddress().isPresent());
		// evaluate() without data throws while the trigger still needs a value from its address.
		assertThrows(JctUncheckedException.class, state::evaluate);
		// 10 is not above 10, and 11 fires the trigger; from then on it needs no address and stays
		// true even for 0.
		assertFalse(state.evaluate(10));
		assertTrue(state.evaluate(11));
		assertTrue(state.evaluate(0), "once fired, the trigger stays fired");
		assertFalse(state.needsDataFromAddress().isPresent());
		assertTrue(new TriggerState(Trigger.immediate()).evaluate());
		assertFalse(new TriggerState(Trigger.never()).evaluate());
	}
}
