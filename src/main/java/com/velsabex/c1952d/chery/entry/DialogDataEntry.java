/*
 * Describes a dialog to show. The private constructor forces creation through the static builders,
 * and each builder sets kind plus only the fields that kind uses. The class does not extend
 * BaseEntry, so it has no id or JSON support.
 */
package com.velsabex.c1952d.chery.entry;

import android.view.View;

import com.velsabex.c1952d.chery.enums.DialogKind;

public class DialogDataEntry {
	
	public DialogKind kind;
	public String title;
	public String text;
	public String sureBtn;
	public String cancelBtn;
	public View view;
	/**
	 * No builder sets cancelable, so it stays false unless assigned afterwards.
	 */
	public boolean cancelable; 
	/**
	 * Holds the varargs from buildAlert and stays null for load and custom dialogs.
	 */
	public View.OnClickListener[] listener;
	
	private DialogDataEntry() {
	
	}
	
	
	/**
	 * 创建Load对话框数据
	 * @param text 显示文字
	 */
	public static DialogDataEntry buildLoad(String text) {
		DialogDataEntry entry = new DialogDataEntry();
		entry.kind = DialogKind.LOADING;
		entry.text = text;
		return entry;
	}
	

	/**
	 * 创建自定义对话框数据
	 * @param view 自定义视图
	 */
	public static DialogDataEntry buildCastom(View view) {
		DialogDataEntry entry = new DialogDataEntry();
		entry.view = view;
		entry.kind = DialogKind.CASTOM;
		return entry;
	}
	
	/**
	 * 创建警告对话框数据
	 * @param title 标题
	 * @param text 显示文字
	 * @param sureBtn 按钮文字
	 */
	public static DialogDataEntry buildAlert(String title, String text, String sureBtn, String cancelBtn, View view,  final View.OnClickListener ... listener) {
		// When buildAlert gets no listener arguments, Java passes an empty array, so listener is
		// then empty rather than null.
		DialogDataEntry entry = new DialogDataEntry();
		entry.title = title;
		entry.text = text;
		entry.sureBtn = sureBtn;
		entry.cancelBtn = cancelBtn;
		entry.view = view;
		entry.listener = listener;
		entry.kind = DialogKind.ALTER;
		return entry;
	}

}
