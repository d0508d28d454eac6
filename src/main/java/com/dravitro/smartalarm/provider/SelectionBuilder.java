package com.dravitro.smartalarm.provider;

/**
 * The backend's selection builder under the names SqlArguments uses.
 */
public class SelectionBuilder extends com.dravitro.backend.provider.SelectionBuilder {

	SelectionBuilder whereColumn(String column, String comparator, String value) {
		appendWhere(column, comparator, value);
		return this;
	}

	SelectionBuilder whereColumn(String column, String comparator, long value) {
		appendWhere(column, comparator, value);
		return this;
	}
}
