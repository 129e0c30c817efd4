package com.mitatro.jct.firmwaregenerator.comparator;

import java.util.ArrayList;
import java.util.List;

/**
 * The differences one comparison found, one message each, in the order they were found.
 */
public class ComparatorErrors {

	private final List<String> errorMessages = new ArrayList<>();

	public void addErrorMessage(String errorMessage) {
		errorMessages.add(errorMessage);
	}

	public void append(ComparatorErrors other) {
		errorMessages.addAll(other.errorMessages);
	}

	public boolean hasErrors() {
		return !errorMessages.isEmpty();
	}

	public List<String> getErrorMessages() {
		return errorMessages;
	}

	@Override
	public String toString() {
		return String.join(System.lineSeparator(), errorMessages);
	}
}
