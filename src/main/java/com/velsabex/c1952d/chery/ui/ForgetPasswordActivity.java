package com.velsabex.c1952d.chery.ui;

import com.velsabex.c1952d.chery.ui.common.TemplateActivity;

/**
 * 忘记密码界面
 */
public class ForgetPasswordActivity extends TemplateActivity {
}
