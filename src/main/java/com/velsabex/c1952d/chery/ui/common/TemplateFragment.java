/*
 * Gives fragments the same template wrapping as the activity base. onCreateView inflates the
 * template and keeps the root, inflater, container and title bar in fields, and setContentView
 * later adds subclass content to that container. It also builds start intents from key/value
 * varargs and forwards manager and database lookups with the host activity. It tracks resume state
 * so that a text toast shown while paused is held and replayed on the next onResume.
 */
package com.velsabex.c1952d.chery.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velsabex.c1952d.chery.BaseApplication;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.BaseDB;
import com.velsabex.c1952d.chery.database.DatabaseHelper;
import com.velsabex.c1952d.chery.logic.manager.BaseManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.c1952d.chery.utils.Logger;

import java.io.Serializable;

/**
 * Description: 模板fragment
 */
public abstract class TemplateFragment extends Fragment {

    protected ViewGroup content;

    protected TitleBar mTitleBar;

    protected View mContainer;

    protected int templateLayout;

    private LayoutInflater mInflater;

    protected boolean isResumed = false ;
    // toast text held back while the fragment is not resumed
    private String toastStr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset here, so a subclass that wants its own template must assign templateLayout after
        // super.onCreate and before onCreateView runs; 0 selects the default template.
        templateLayout = 0 ;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mContainer = inflater.inflate(templateLayout == 0 ? R.layout.activity_template : templateLayout,
                container, false);

        // Kept so setContentView can inflate later; content can only be added after this method
        // has run, since content and mInflater are set here.
        mInflater = inflater;

        content = (ViewGroup) findViewById(R.id.containerLay);

        mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        return mContainer ;
    }

    protected void hiddenTitleBar(){
        findViewById(R.id.titleBarLay).setVisibility(View.GONE);
    }


    public void setContentView(int layoutResID) {

        View view = mInflater.inflate(layoutResID, null);

        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * 跳转到另一个activity
     * @param ActiviyClass
     * @param args 键值对交替排列的extra
     */
    public void redirect(Class<? extends Activity> ActiviyClass, Object... args) {
        Intent intent = new Intent(getActivity(), ActiviyClass);

        // args alternate a String key and a Serializable value, e.g. redirect(A.class, "id", 5)
        // puts extra "id" = 5; the count must be even, since args[i + 1] is read for each key.
        if (args != null) {
            int len = args.length;
            for (int i = 0; i < len; i += 2) {
                intent.putExtra((String) args[i], (Serializable) args[i + 1]);
            }
        }

        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // Replays a toast deferred by showToast while paused; the field is cleared before showing,
        // so the text appears once.
        if(!TextUtils.isEmpty(toastStr)){
            String pending = toastStr;
            toastStr = null;
            showToast(pending);
        }
    }
    /**
     * 跳转到另一个activity并等待返回结果
     * @param ActiviyClass
     * @param requestCode
     * @param args 键值对交替排列的extra
     */
    public void redirectForResult(Class<? extends Activity> ActiviyClass , int requestCode, Object... args) {
        Intent intent = new Intent(getActivity(), ActiviyClass);

        if (args != null) {
            int len = args.length;
            for (int i = 0; i < len; i += 2) {
                intent.putExtra((String) args[i], (Serializable) args[i + 1]);
            }
        }

        startActivityForResult(intent, requestCode);
    }

    public void setContentView(View view) {
        content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseManager> T getManager(Class<? extends BaseManager> ownerClass) {
        return (T) ManagerFactory.getInstance().getManager(getActivity(), ownerClass);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseDB> T getDatabase(Class<? extends BaseDB> ownerClass) {
        return (T) DatabaseHelper.getHelper(getActivity()).getDatabase(getActivity() , ownerClass);
    }


    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // Searches only this fragment's inflated root, not the activity, and yields null before
        // onCreateView has set mContainer.
        return mContainer == null ? null : (T) mContainer.findViewById(id);
    }

    public void showToast(String text){
        if(!TextUtils.isEmpty(text)){

            // While paused only the latest text is kept, so a later call overwrites an earlier
            // pending one.
            if(!isResumed){
                toastStr = text;
            }

            if(isResumed){
                AppUtils.showToastInfo(BaseApplication.getApplication(), text);
                Logger.d(text);
            }
        }
    }

    /**
     * Unlike showToast, a call made while not resumed is dropped rather than deferred; the toast
     * is posted through runOnUiThread, so it is shown on the UI thread whichever thread calls
     * this.
     */
    public void showToastInfo(final int resId, final boolean isLong) {
        if(isResumed){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getResources().getString(resId), isLong?Toast.LENGTH_LONG:Toast.LENGTH_SHORT ).show();
                }
            });
        }
    }
}
