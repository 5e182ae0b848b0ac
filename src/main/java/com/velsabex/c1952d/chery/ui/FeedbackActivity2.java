/*
 * Shows the feedback conversation in a pull-to-refresh list backed by FeedbackInfoAdapter2 and
 * lets the user send new messages. onCreate builds the views first and then loads the latest page
 * of ten entries; a pull down fetches entries older than the first shown item. Sending adds the
 * user's message at once tagged USER, then submits it, and a reply with non-empty content is
 * appended tagged SYSTEM. Each request type reuses one lazily created HttpAction, and
 * isPullToRefresh tells the history listener whether a response came from a pull, so only non-pull
 * loads scroll to the last row.
 */
package com.velsabex.c1952d.chery.ui;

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
import com.velsabex.c1952d.chery.ui.adapter.FeedbackInfoAdapter2;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TextButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.utils.DateUtils;

import java.util.ArrayList;

/**
 * 反馈
 */


public class FeedbackActivity2 extends TemplateActivity implements View.OnClickListener {

    private EditText editText;
    private PullToRefreshListView feedbackListView;
    private FeedbackInfoAdapter2 feedbackAdapter;
    /**
     * True only while a pull-triggered request is pending; the history listener clears it on
     * failure and on a non-null success, and false means the load came from initData.
     */
    private boolean isPullToRefresh;

    private ProtocolManager protocolManager;
    private HttpAction historyFeedbackMsgHttpAction;// 获取用户反馈记录
    private HttpAction submitFeedbackHttpAction;// 提交用户反馈

    // 分页大小
    private static final String SIZE_PAGE = "10";

    private static final String USER = "0";// 聊天消息为当前用户发送
    private static final String SYSTEM = "1";// 聊天消息为系统消息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must come first: initData submits a request whose listener writes to
        // feedbackAdapter and feedbackListView.
        initView();
        initData();
    }

    private void initView() {
        setContentView(R.layout.activity_feedback2);
        mTitleBar.setTitle(getString(R.string.message_feedback));
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        TextButtonItem item = new TextButtonItem(this, getString(R.string.message_common_qa), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.toWebActivity(FeedbackActivity2.this, getString(R.string.message_common_qa), "http://faq.example/index.html");
            }
        });
        mTitleBar.addItem(item, TitleBar.SIDE_TYPE.RIGHT);

        editText = (EditText) findViewById(R.id.et_feedback);

        feedbackListView = (PullToRefreshListView) findViewById(R.id.lv_of_feedback_list);
        findViewById(R.id.btn_feedback).setOnClickListener(this);

        feedbackAdapter = new FeedbackInfoAdapter2(this);
        feedbackListView.setAdapter(feedbackAdapter);
        // Zero divider height and a transparent selector show rows without separators or tap
        // highlight.
        feedbackListView.getRefreshableView().setDividerHeight(0);

        feedbackListView.getRefreshableView().setSelector(new ColorDrawable(0));
        feedbackListView.setOnRefreshListener(pullToRefreshListener);
        feedbackListView.setScrollingWhileRefreshingEnabled(true);//allow scrolling while refreshing
    }

    private void initData() {
        // Starting false makes the first history response scroll to the newest row.
        isPullToRefresh = false;
        // Assigned here, after the views exist, and before any request is submitted through it.
        protocolManager = (ProtocolManager) getManager(ProtocolManager.class);
        getHistoryFeedbackMsg(SIZE_PAGE, "");
    }

    /**
     * 下拉刷新监听
     */
    private PullToRefreshBase.OnRefreshListener<ListView> pullToRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Set before the request so the listener knows not to jump to the bottom for this
            // response.
            isPullToRefresh = true;
            int size = feedbackAdapter.getCount();
            String timesTamp = "";
            // With rows shown, the first row's timestamp bounds the older page; with an empty
            // adapter an empty timestamp is sent, the same as the initial load.
            if (size > 0) {
                timesTamp = ((FeedbackInfoEntry) feedbackAdapter.getItem(0)).timestamp;
            }
            getHistoryFeedbackMsg(SIZE_PAGE, timesTamp);
        }
    };

    /**
     * 获取反馈消息
     */
    private void getHistoryFeedbackMsg(String pageSize, String timestamp) {
        // The action and its listener are created on first use; later calls set pagesize and
        // timestamp on the same object again and resubmit it.
        if (historyFeedbackMsgHttpAction == null) {
            historyFeedbackMsgHttpAction = new HttpAction(HttpMethodType.GET_FEEDBACK_INFOS);
            historyFeedbackMsgHttpAction.setActionListener(getHistoryFeedbackMsgListener);
        }
        historyFeedbackMsgHttpAction.putParam("pagesize", pageSize);
        historyFeedbackMsgHttpAction.putParam("timestamp", timestamp);
        protocolManager.submit(historyFeedbackMsgHttpAction);
    }

    /**
     * 提交反馈消息
     */
    private void submitFeedback(String message) {
        // Created once like the history action; each send sets the content parameter again and
        // resubmits the same object.
        if (submitFeedbackHttpAction == null) {
            submitFeedbackHttpAction = new HttpAction(HttpMethodType.FEEDBACK);
            submitFeedbackHttpAction.setActionListener(submitFeedbackListener);
        }
        submitFeedbackHttpAction.putParam("content", message);
        protocolManager.submit(submitFeedbackHttpAction);
    }

    private ActionListener<ArrayList<FeedbackInfoEntry>> getHistoryFeedbackMsgListener = new ActionListener<ArrayList<FeedbackInfoEntry>>() {
        @Override
        public void onSuccess(ArrayList<FeedbackInfoEntry> result) {
            // A null result leaves the list, the refresh indicator and isPullToRefresh as they
            // were.
            if (result != null) {
                feedbackAdapter.setList(result);
                feedbackAdapter.notifyDataSetChanged();
                feedbackListView.onRefreshComplete();
                // Only loads not started by a pull, such as the initial one, scroll to the last
                // row.
                if (!isPullToRefresh) {
                    feedbackListView.getRefreshableView().setSelection(feedbackListView.getRefreshableView().getCount() - 1);
                }
                isPullToRefresh = false;
            }
        }

        @Override
        public void onFailure(int resultCode, String error) {
            // A failure clears the pull flag, stops the animation and toasts the error text passed
            // in by the protocol layer.
            isPullToRefresh = false;
            feedbackListView.onRefreshComplete();
            showToast(error);
        }
    };

    private ActionListener<FeedbackInfoEntry> submitFeedbackListener = new ActionListener<FeedbackInfoEntry>() {
        @Override
        public void onSuccess(FeedbackInfoEntry result) {
            if (result != null) {
                // Only a reply with non-empty content is shown, tagged SYSTEM and carrying the
                // server's timestamp.
                if (!TextUtils.isEmpty(result.content)) {
                    insertListItem(result.content, result.timestamp, SYSTEM);
                }
            }
        }

        @Override
        public void onFailure(int resultCode, String error) {
            // A failed submit only stops the refresh animation; the message already inserted
            // locally stays in the list.
            feedbackListView.onRefreshComplete();
        }
    };


    /**
     * 添加消息到listView中
     */
    private void insertListItem(String message, String timestamp, String flag) {
        FeedbackInfoEntry feedback = new FeedbackInfoEntry();
        feedback.content = message;
        feedback.timestamp = timestamp;
        feedback.type = flag;

        // Each insert appends the entry, refreshes, scrolls to the last row and clears the input
        // box, for user and system messages alike.
        feedbackAdapter.insertItemInList(feedback);
        feedbackAdapter.notifyDataSetChanged();
        feedbackListView.getRefreshableView().setSelection(feedbackListView.getRefreshableView().getCount() - 1);
        editText.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_feedback://提交反馈信息
                String message = editText.getText().toString();
                // Whitespace-only input is dropped; otherwise the untrimmed text is what is shown
                // and sent.
                if (TextUtils.isEmpty(message.trim())) {
                    return;
                }
                DateUtils dateUtils = new DateUtils();
                // The user's message is shown before the server answers, stamped with the device
                // time.
                insertListItem(message, dateUtils.getYmdHms(System.currentTimeMillis()), USER);
                submitFeedback(message);
                break;
        }
    }
}
