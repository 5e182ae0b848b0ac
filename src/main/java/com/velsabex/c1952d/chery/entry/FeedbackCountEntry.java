/*
 * Gson target for a feedback count, kept as a string with no parsing.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;

public class FeedbackCountEntry extends BaseEntry {
	@Expose
	public String count;
}
