/*
 * Accumulates a WHERE clause and its arguments: each where call wraps a selection in parentheses
 * and ANDs it onto what is already there, while arguments are collected in call order.
 */
package com.dravitro.backend.provider;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

public class SelectionBuilder {

	private final StringBuilder clause = new StringBuilder();
	private final ArrayList<String> args = new ArrayList<String>();

	public SelectionBuilder where(String selection, String... selectionArgs) {
		// An empty selection with arguments throws, because those arguments would have no
		// placeholders; an empty selection without arguments adds nothing.
		if (TextUtils.isEmpty(selection)) {
			if (selectionArgs != null && selectionArgs.length > 0) {
				throw new IllegalArgumentException(
						"Valid selection required when including arguments");
			} else {
				// Shortcut when selection is empty
				return this;
			}
		}

		if (clause.length() > 0) {
			clause.append(" AND ");
		}

		clause.append("(").append(selection).append(")");
		if (selectionArgs != null) {
			Collections.addAll(args, selectionArgs);
		}
		return this;
	}

	public SelectionBuilder appendWhere(String column, String comparator, String value) {
		return where(column + " " + comparator + " ?", value);
	}

	public SelectionBuilder appendWhere(String column, String comparator, long value) {
		return appendWhere(column, comparator, String.valueOf(value));
	}

	/**
	 * true is stored as 1 and false as 0, then bound as the string "1" or "0".
	 */
	SelectionBuilder appendWhere(String column, String comparator, boolean value) {
		return appendWhere(column, comparator, value ? 1 : 0);
	}

	/**
	 * Each call with a non-null selection appends it to the clause again, so calling this twice
	 * with the same selection adds it twice.
	 */
	public String getSelection(String selection) {
		if (selection != null) {
			where(selection);
		}
		return clause.toString();
	}

	public String[] getSelectionArgs(String[] selectionArgs) {
		if (selectionArgs != null) {
			Collections.addAll(args, selectionArgs);
		}
		return args.toArray(new String[args.size()]);
	}

}
