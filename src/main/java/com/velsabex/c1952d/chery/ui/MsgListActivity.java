/*
 * Lists messages in pages of ten with pull-to-refresh at both ends: pulling down reloads page 0
 * and pulling up requests the next page. A single reused HttpAction carries the page number, and
 * isPullUp records whether the reply should be appended or should replace the list. An edit mode,
 * toggled from the title bar, shows delete, select-all and mark-read buttons whose clicks go to
 * the adapter. The adapter reports its delete and read-set requests through the two listeners
 * here, which reload page 0 on success.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.MsgEntry;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.adapter.MsgListAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TextButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;

import java.util.ArrayList;

/**
 * 消息列表页
 */
public class MsgListActivity extends TemplateActivity {

    /**
     * Must match the "size" parameter sent in postMsg, since the next-page number is computed from
     * it.
     */
    private static final int PAGE_SIZE = 10;

    private Button deleteBtn;
    private Button allSelectBtn;
    private Button readSetBtn;
    private TextButtonItem editItem;
    private MsgListAdapter msgListAdapter;
    private ProtocolManager protocolManager;
    /**
     * Created on the first call and reused afterwards; each call only overwrites "page".
     */
    private HttpAction msgPostHttp;
    private PullToRefreshListView pullList;

    /**
     * Set by every postMsg call and read by msgListHttpListener, so it reflects the most recent
     * request.
     */
    private boolean isPullUp = false;
    private boolean checkMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_list);
        protocolManager = getManager(ProtocolManager.class);
        initViews();

        // Loads the first page as soon as the views exist.
        postMsg(0);
    }

    private void initViews() {
        mTitleBar.setTitle("消息列表");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        editItem = new TextButtonItem(this, "编辑",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textBtn = (TextView) view;
                        textBtn.setText("完成");

                        LinearLayout layoutActionBtn = (LinearLayout) findViewById(R.id.layout_msg_action_btn);
                        // The same button toggles checkMode: entering shows the action buttons and
                        // reads "完成", leaving hides them and restores "编辑".
                        checkMode = !checkMode;
                        if (checkMode) {
                            layoutActionBtn.setVisibility(View.VISIBLE);
                            textBtn.setText("完成");
                        } else {
                            layoutActionBtn.setVisibility(View.GONE);
                            textBtn.setText("编辑");
                        }
                        // The adapter is told the mode so it can show or hide its selection state.
                        msgListAdapter.setCheckMode(checkMode);
                    }
                }
        );
        mTitleBar.addItem(editItem, TitleBar.SIDE_TYPE.RIGHT);

        msgListAdapter = new MsgListAdapter(this);
        msgListAdapter.setTitleEditItem(editItem);
        msgListAdapter.msgDeleteHttpListener = msgDeleteHttpListener;
        // The adapter sends delete and mark-read requests itself and reports back through these
        // listeners.
        msgListAdapter.msgReadSetHttpListener = msgReadSetHttpListener;

        pullList = (PullToRefreshListView) findViewById(R.id.pull_msg_list);
        pullList.setAdapter(msgListAdapter);
        pullList.setShowDividers(0);
        pullList.setOnRefreshListener(pullListener);
        // BOTH enables pull-down reload and pull-up paging.
        pullList.setMode(PullToRefreshBase.Mode.BOTH);

        deleteBtn = (Button) findViewById(R.id.btn_msg_delete);
        allSelectBtn = (Button) findViewById(R.id.btn_msg_all_select);
        readSetBtn = (Button) findViewById(R.id.btn_msg_read_set);

        // The adapter is the click listener for all three action buttons.
        deleteBtn.setOnClickListener(msgListAdapter);
        allSelectBtn.setOnClickListener(msgListAdapter);
        readSetBtn.setOnClickListener(msgListAdapter);

    }

    private void postMsg(int pageNo) {
        // Page 0 is a reload and any higher page is an append.
        isPullUp = pageNo > 0;
        if (msgPostHttp == null) {
            msgPostHttp = new HttpAction(HttpMethodType.GET_MSG_LIST);
            msgPostHttp.setActionListener(msgListHttpListener);
            msgPostHttp.putParam("size", "10");
        }
        msgPostHttp.putParam("page", pageNo + "");
        protocolManager.submit(msgPostHttp);
    }

    private PullToRefreshBase.OnRefreshListener2<ListView> pullListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        @Override
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            postMsg(0);
        }

        @Override
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            int size = msgListAdapter.getCount();
            // With an empty list there is nothing to page from, so the pull is just ended.
            if (size == 0) {
                pullList.onRefreshComplete();
                return;
            }
            // Pages start at 0, so the next page index equals the number of pages loaded: 10 items
            // give (9)/10+1 = 1, and 15 items give 14/10+1 = 2.
            int currentPageCount = (size - 1) / PAGE_SIZE + 1;
            postMsg(currentPageCount);
        }
    };

    private ActionListener<ArrayList<MsgEntry>> msgListHttpListener = new ActionListener<ArrayList<MsgEntry>>() {
        @Override
        public void onSuccess(ArrayList<MsgEntry> result) {
            pullList.onRefreshComplete();
            // A reload clears the old items first; a page request keeps them and appends.
            if (!isPullUp) {
                msgListAdapter.clear();
            }
            msgListAdapter.addItems(result);

            // An empty or null reply on pull-up means no more pages, so the user is told
            // everything is loaded.
            if (result == null || result.size() == 0) {
                if (isPullUp) {
                    showToast("数据已全部加载");
                }
                if (checkMode) {
                    // An empty list also leaves edit mode by clicking the edit button in code.
                    editItem.performClick();
                }
            }
        }

        @Override
        public void onFailure(int resultCode, String error) {
            pullList.onRefreshComplete();
        }
    };

    private ActionListener<String> msgDeleteHttpListener = new ActionListener<String>() {
        @Override
        public void onSuccess(String result) {
            dismissLoading();
            // After a delete or mark-read succeeds, the list is reloaded from page 0 to show the
            // server state.
            postMsg(0);
        }

        @Override
        public void onFailure(int resultCode, String error) {
            dismissLoading();
            showToast("删除消息超时");
        }
    };

    private ActionListener<String> msgReadSetHttpListener = new ActionListener<String>() {
        @Override
        public void onSuccess(String result) {
            dismissLoading();
            postMsg(0);
        }

        @Override
        public void onFailure(int resultCode, String error) {
            dismissLoading();
            showToast("请求超时");
        }
    };

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves the mode instead of closing the screen.
        if (checkMode) {
            editItem.performClick();
        } else {
            super.onBackPressed();
        }
    }
}
