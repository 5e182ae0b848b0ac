/*
 * Shows a chat-style feedback thread and sends new feedback to the server. onCreate loads a first
 * page of five past entries. A typed message is added to the list at once and then submitted. Two
 * HttpAction objects are created on first use and then reused, each with a fixed listener that
 * updates the shared FeedbackInfoAdapter and ends the pull-to-refresh animation. A pull down asks
 * for entries older than the first shown item, while a pull up empties the adapter and reloads
 * with an empty timestamp; mIsFirstRefresh makes only the first successful load scroll to the last
 * row.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.FeedbackInfoEntry;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.adapter.FeedbackInfoAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TextButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.AppUtils;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends TemplateActivity {

    /**
     * Page size sent as the pagesize parameter on every history request, whether from onCreate or
     * from either pull direction.
     */
    private static final String SIZE_PAGE = "5";

    protected Context mContext;
    private EditText mEditText = null;
    private List<FeedbackInfoEntry> mFeedbackList;
    private PullToRefreshListView mListview;
    private FeedbackInfoAdapter mAdapter;

    private HttpAction feedbackInfoHttp;
    private HttpAction feedbackHttp;
    private ProtocolManager protocolManager;

    /**
     * Set true right after the first request is submitted and cleared by the first successful
     * non-null history response, so only that response scrolls the list to its last row.
     */
    private boolean mIsFirstRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The manager must be in place before getFeedbackInfo at the end of onCreate, which
        // submits through it.
        protocolManager = (ProtocolManager)getManager(ProtocolManager.class);
        setContentView(R.layout.activity_template_2, R.layout.activity_feedback);

        mTitleBar.setTitle("意见反馈");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        TextButtonItem item = new TextButtonItem(mContext, "常见问题", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.toWebActivity(FeedbackActivity.this, "常见问题", "http://faq.example/index.html");
            }
        });
        // initViews has to run before the first request, because the history listener uses
        // mAdapter and mListview when the response arrives.
        initViews();
        mTitleBar.addItem(item, TitleBar.SIDE_TYPE.RIGHT);
        // The initial load uses an empty timestamp, the same value the pull-down handler sends
        // when the adapter has no items.
        getFeedbackInfo(FeedbackActivity.SIZE_PAGE, "");
        mIsFirstRefresh = true;
    }

    private void initViews() {
        mEditText = (EditText)findViewById(R.id.et_feedback_comment_content);
        mFeedbackList = new ArrayList<FeedbackInfoEntry>();
        mListview = (PullToRefreshListView) findViewById(R.id.plv_feedback_main);
        // A transparent selector and a transparent zero-height divider keep rows free of
        // separators and tap highlight.
        mListview.getRefreshableView().setSelector(new ColorDrawable(0));
        mListview.getRefreshableView().setDividerHeight(0);
        mListview.getRefreshableView().setDivider(new ColorDrawable(0));

        mAdapter = new FeedbackInfoAdapter(this);
        mListview.setAdapter(mAdapter);
        mListview.setOnRefreshListener(pullListener);
        mListview.setScrollingWhileRefreshingEnabled(true);//allow scrolling while refreshing

        findViewById(R.id.btn_feedback_comment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedBack();
            }
        });

    }

    private void sendFeedBack() {
        String content = mEditText.getText().toString();
        // Input that is empty or only whitespace is ignored: nothing is shown or sent.
        if (TextUtils.isEmpty(content.trim())) {
            return;
        }
        DateUtils dateUtils = new DateUtils();
        // The message appears at once with the device time and flag "0", before any reply; a reply
        // with content later adds a second row flagged "1".
        addItem(content, dateUtils.getYmdHms(System.currentTimeMillis()), "0");
        feedback(content);
    }

    private void addItem(String message, String timestamp, String flag) {
        FeedbackInfoEntry feedback = new FeedbackInfoEntry();
        feedback.content = message;
        feedback.timestamp = timestamp;
        feedback.type = flag;

        // The adapter gets the new entry, the list jumps to its last row, and the input is
        // cleared, also when the entry is a server reply.
        mAdapter.insertList(feedback);
        mAdapter.notifyDataSetChanged();
        mListview.getRefreshableView().setSelection(mListview.getRefreshableView().getCount()-1);
        mEditText.setText("");
    }

    public void getFeedbackInfo(String pagesize, String timestamp) {
        // The action and its listener are made once; each later call sets the pagesize and
        // timestamp parameters on the same object again and resubmits it.
        if (feedbackInfoHttp == null) {
            feedbackInfoHttp = new HttpAction(HttpMethodType.GET_FEEDBACK_INFOS);
            feedbackInfoHttp.setActionListener(getFeedbackListener);
        }
        feedbackInfoHttp.putParam("pagesize", pagesize);
        feedbackInfoHttp.putParam("timestamp", timestamp);
        protocolManager.submit(feedbackInfoHttp);
    }

    public void feedback(String content) {
        if (feedbackHttp == null) {
            feedbackHttp = new HttpAction(HttpMethodType.FEEDBACK);
            feedbackHttp.setActionListener(addFeedbackListener);
        }
        feedbackHttp.putParam("content", content);
        protocolManager.submit(feedbackHttp);
    }

    /**
     * 监听listview的下拉与上拉刷新
     */
    private PullToRefreshBase.OnRefreshListener2<ListView> pullListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            //加载 更老的历史记录
            int size = mAdapter.getCount();
            String time = "";
            // With rows shown, the first row's timestamp is sent, e.g. the oldest visible entry's
            // time; with an empty adapter the empty timestamp is sent, as in the initial load.
            if (size>0) {
                time = ((FeedbackInfoEntry) mAdapter.getItem(0)).timestamp;
            }
            getFeedbackInfo(FeedbackActivity.SIZE_PAGE, time);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Empties the adapter before requesting, so until the response arrives the list shows
            // no rows.
            mAdapter.clear();
            getFeedbackInfo(FeedbackActivity.SIZE_PAGE, "");
        }
    };

   private ActionListener<ArrayList<FeedbackInfoEntry>> getFeedbackListener = new ActionListener<ArrayList<FeedbackInfoEntry>>() {
        @Override
        public void onSuccess(ArrayList<FeedbackInfoEntry> result) {
            // A null result changes nothing: the list stays as it was and onRefreshComplete is not
            // called.
            if (result != null) {
                mAdapter.setList(result);
                mAdapter.notifyDataSetChanged();
                mListview.onRefreshComplete();
                if (mIsFirstRefresh) {
                    mListview.getRefreshableView().setSelection(mListview.getRefreshableView().getCount()-1);
                    mIsFirstRefresh = false;
                }
            }
        }

        @Override
        public void onFailure(int resultCode, String error) {
            // Every failure stops the refresh animation and shows the same fixed toast, whatever
            // the result code or error text.
            mListview.onRefreshComplete();
            AppUtils.showToastInfo(mContext, "服务器未连接");
        }
    };

    private ActionListener<FeedbackInfoEntry> addFeedbackListener = new ActionListener<FeedbackInfoEntry>() {

        @Override
        public void onSuccess(FeedbackInfoEntry result) {
            if (result != null) {
                // Only a reply with non-empty content becomes a row, flagged "1"; otherwise just
                // the locally added message is shown.
                if (!TextUtils.isEmpty(result.content)) {
                    addItem(result.content, result.timestamp, "1");
                }
            }
        }

        @Override
        public void onFailure(int resultCode, String error) {
            mListview.onRefreshComplete();
        }
    };

}
