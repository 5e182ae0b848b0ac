/*
 * Plain holder for a control password, its type and a start time, with no JSON or database
 * mapping.
 */
package com.velsabex.c1952d.chery.entry;

public class CtrlPasswordEntry extends BaseEntry {
	public String pwdType;

	public String ctrlPwd;

	public Long startTime;
}
