/*
 * An EditText subclass with no behavior of its own. Its three constructors forward to EditText, so
 * it can be created from code or inflated from XML, with or without a default style.
 */
package com.velsabex.c1952d.chery.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 应用中使用的输入框（登录、修改昵称和车牌）
 */
public class NewEditText extends EditText {

    public NewEditText(Context context) {
        super(context);
    }

    public NewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
