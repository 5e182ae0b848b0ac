/*
 * Wraps each subclass screen in a shared template layout. Every setContentView variant installs a
 * template, stores its content container and title bar in the fields, then adds the subclass
 * layout or view to that container, filling both dimensions.
 */
package com.velsabex.c1952d.chery.ui.common;

import android.view.View;
import android.view.ViewGroup;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;

/**
 * 公共title layout的Activity
 */
public abstract class TemplateActivity extends BaseActivity {

    protected ViewGroup content;

    protected TitleBar mTitleBar;

    @Override
    public void setContentView(int layoutResID) {
        // The requested layout never becomes the window root. The fixed template does, and
        // layoutResID is inflated into its containerLay.
        super.setContentView(R.layout.activity_template);

        content = (ViewGroup) findViewById(R.id.containerLay);

        mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        // Passing -1 shows the template with an empty container.
        if (layoutResID != -1) {
            View view = getLayoutInflater().inflate(layoutResID, null);
            content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setContentView(int templateResID, int layoutResID) {
        // templateResID must define containerLay and titleBar like the default template, because
        // both fields are looked up by those ids.
        super.setContentView(templateResID);

        content = (ViewGroup) findViewById(R.id.containerLay);

        mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        if (layoutResID != -1) {
            View view = getLayoutInflater().inflate(layoutResID, null);
            content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }


    @Override
    public void setContentView(View view) {
        super.setContentView(R.layout.activity_template);

        content = (ViewGroup) findViewById(R.id.containerLay);

        mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Hides the wrapper titleBarLay rather than mTitleBar itself, so it only has an effect after a
     * setContentView call has installed the template.
     */
    protected void hideTilteBar(){
        findViewById(R.id.titleBarLay).setVisibility(View.GONE);
    }
}
