/*
 * Shows the user's message list in a pull-to-refresh swipe list, loads it from the server ten
 * items per page, and offers an edit mode for bulk select, delete and mark-as-read. Each kind of
 * request reuses one HttpAction, created on first use, and only the changing parameters are
 * overwritten before each submit. Pulling down, or any successful delete or read-mark, reloads
 * page 0 and replaces the list. Pulling up requests the next page and appends it, and
 * isPullUpAction tells the shared list listener which of the two it is answering. The title bar's
 * text button toggles isEditMode, which the adapter, the back key and long-press all consult.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullRefreshSwipeListview;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.SwipeListView;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.MsgListEntry_New;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.adapter.MsgListAdapter_New;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TextButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;

import java.util.ArrayList;

public class MsgListActivity_New extends TemplateActivity implements OnClickListener, OnItemClickListener, OnItemLongClickListener, OnRefreshListener2<SwipeListView> {

    /**
     * Sent as the "size" parameter, and also the divisor onPullUpToRefresh uses to work out the
     * next page number.
     */
    private static final int PAGE_SIZE = 10;

    private TextButtonItem editItem;
    /**
     * True while the list shows checkboxes and the bulk-action bar. Only onClick flips it, and
     * other handlers reach onClick through editItem.performClick().
     */
    private boolean isEditMode = false;

    private ProtocolManager protocolManager;


    private MsgListAdapter_New msgListAdapter;
    private Button selectAllButton;
    private PullRefreshSwipeListview msgListView;

    /**
     * Built once and reused, so "size" is set a single time and only "page" changes between
     * requests.
     */
    private HttpAction msgPostHttp;

    /**
     * Set by onPullUpToRefresh so the list listener appends instead of replacing. It is cleared
     * when that response arrives or when there is no page to request.
     */
    private boolean isPullUpAction = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg_list_new);
        protocolManager = (ProtocolManager) getManager(ProtocolManager.class);

        initViews();
        // Views must be initialised first, because the response handler touches the list view and
        // the buttons.
        postMsg(0);
    }

    private void initViews() {
        mTitleBar.setTitle("消息列表");
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);

        editItem = new TextButtonItem(this, "编辑", this);
        mTitleBar.addItem(editItem, TitleBar.SIDE_TYPE.RIGHT);

        selectAllButton = (Button) findViewById(R.id.btn_msg_all_select);

        initList();

    }

    private void initList() {
        msgListView = (PullRefreshSwipeListview) findViewById(R.id.msg_list);
        // BOTH enables pull-down to reload and pull-up to load the next page.
        msgListView.setMode(Mode.BOTH);

        msgListAdapter = new MsgListAdapter_New(this);
        msgListAdapter.setDeleteClickLister(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The row's delete button is expected to carry the message id as its tag, and that
                // id is sent as a single-id delete.
                String msgId = ((Object) v.getTag()).toString();
                postDeleteMsg(msgId);
            }
        });

        msgListView.setAdapter(msgListAdapter);
        msgListView.setOnItemClickListener((OnItemClickListener) this);
        // Long-click is registered on the inner refreshable list, not on the pull-to-refresh
        // wrapper.
        msgListView.getRefreshableView().setOnItemLongClickListener(this);
        msgListView.setOnRefreshListener(this);
    }

    private void postMsg(int currentPage) {
        if (msgPostHttp == null) {
            msgPostHttp = new HttpAction(HttpMethodType.GET_MSG_LIST);
            msgPostHttp.setActionListener(msgListHttpListener);
            msgPostHttp.putParam("size", PAGE_SIZE + "");
        }
        // Overwrites the previous page on the shared action; for example, postMsg(2) after
        // postMsg(0) sends page=2 with size=10.
        msgPostHttp.putParam("page", currentPage + "");

        protocolManager.submit(msgPostHttp);
    }

    private ActionListener<ArrayList<MsgListEntry_New>> msgListHttpListener = new ActionListener<ArrayList<MsgListEntry_New>>() {
        @Override
        public void onSuccess(ArrayList<MsgListEntry_New> result) {
            msgListView.onRefreshComplete();

            // A reload replaces the list. If it comes back empty while editing, edit mode is left
            // through the title button.
            if (!isPullUpAction) /** 下拉动作 **/ {
                msgListAdapter.clear();
                if (isEditMode && (result == null || result.size() == 0)) {
                    editItem.performClick(); // 退出编辑模式
                    return;
                }
            } else {
                // For a pull-up, an empty page means nothing more to load, so the current items
                // are kept and a toast is shown.
                isPullUpAction = false;
                if (result == null || result.size() == 0) {
                    showToast("数据已全部加载");
                    return;
                }
            }

            msgListAdapter.addItems(result);

            selectAllButton.setText("全选");

        }

        @Override
        public void onFailure(int resultCode, String error) {
            msgListView.onRefreshComplete();
            if (!TextUtils.isEmpty(error)) {
                showToast(error);
            }
        }
    };

    /**
     * Joins the ids of checked entries with commas; checked ids 3 and 7 give "3,7" once the
     * trailing comma is dropped. Nothing is sent if no entry is checked.
     */
    public void deleteClick(View v) {
        ArrayList<MsgListEntry_New> msgEntryList = msgListAdapter.getList();
        if (msgEntryList.size() == 0) {
            return;
        }

        StringBuilder idsBuilder = new StringBuilder();

        for (MsgListEntry_New msgEntry : msgEntryList) {
            if (msgEntry.isChecked) {
                idsBuilder.append(msgEntry.msgId).append(",");
            }
        }
        if (idsBuilder.length() > 0) {
            idsBuilder.deleteCharAt(idsBuilder.length() - 1);
            postDeleteMsg(idsBuilder.toString());
        }
    }

    private HttpAction msgDeleteHttp;

    /**
     * Shared by the per-row delete and the bulk delete, so msgids is either one id or a
     * comma-separated list. The loading dialog shown here is dismissed by either listener
     * callback.
     */
    public void postDeleteMsg(String msgStr) {
        showLoading("删除中");
        if (msgDeleteHttp == null) {
            msgDeleteHttp = new HttpAction(HttpMethodType.DELETE_MSG);
            msgDeleteHttp.setActionListener(msgDeleteHttpListener);
        }
        msgDeleteHttp.putParam("msgids", msgStr);
        protocolManager.submit(msgDeleteHttp);
    }

    private ActionListener<String> msgDeleteHttpListener = new ActionListener<String>() {
        @Override
        public void onSuccess(String result) {
            dismissLoading();
            // Closes any swiped-open row and reloads page 0 so the list matches the server.
            msgListView.hiddenRight();
            postMsg(0);

        }

        @Override
        public void onFailure(int resultCode, String error) {
            dismissLoading();
            if (!TextUtils.isEmpty(error)) {
                showToast(error);
            }
        }
    };

    /**
     * Counts checked entries up to the first unchecked one. If all are checked (i equals the
     * size), every entry is cleared and the label becomes "全选"; otherwise every entry is checked
     * and the label becomes "取消全选". With 3 entries where the second is unchecked, i stops at 1 and
     * all three become checked.
     */
    public void selectAll(View v) {
        ArrayList<MsgListEntry_New> msgEntryList = msgListAdapter.getList();
        if (msgEntryList.size() == 0) {
            return;
        }


        boolean checked = true;

        int i = 0;
        for (MsgListEntry_New msgEntry : msgEntryList) {
            if (msgEntry.isChecked) {
                i++;
            } else {
                selectAllButton.setText("取消全选");
                break;
            }
        }
        if (msgEntryList.size() == i) {
            selectAllButton.setText("全选");
            checked = false;
        }

        for (MsgListEntry_New msgEntry : msgEntryList) {
            msgEntry.isChecked = checked;
        }
        msgListAdapter.notifyDataSetChanged();
    }

    /**
     * Sends, comma-joined, the ids of entries that are both checked and still have isRead "0"; if
     * none match, nothing is sent. The loading dialog appears only for the edit bar's read button,
     * so the call from onItemClick shows none.
     */
    public void setMsgRead(View v) {
        ArrayList<MsgListEntry_New> msgEntryList = msgListAdapter.getList();
        if (msgEntryList.size() == 0) {
            return;
        }

        StringBuilder idsBuilder = new StringBuilder();

        for (MsgListEntry_New msgEntry : msgEntryList) {
            if (msgEntry.isChecked && "0".equals(msgEntry.isRead)) {
                idsBuilder.append(msgEntry.msgId).append(",");
            }
        }
        if (idsBuilder.length() > 0) {
            idsBuilder.deleteCharAt(idsBuilder.length() - 1);
            if (v.getId() == R.id.btn_msg_read_set) {
                showLoading("请稍候");
            }
            if (msgReadSetHttp == null) {
                msgReadSetHttp = new HttpAction(HttpMethodType.SET_MSG_READ);
                msgReadSetHttp.setActionListener(msgReadSetHttpListener);
            }
            msgReadSetHttp.putParam("msgids", idsBuilder.toString());
            protocolManager.submit(msgReadSetHttp);
        }
    }

    private HttpAction msgReadSetHttp;

    private ActionListener<String> msgReadSetHttpListener = new ActionListener<String>() {
        @Override
        public void onSuccess(String result) {
            dismissLoading();

            // Reloads page 0 so the read states come from the server.
            postMsg(0);
        }

        @Override
        public void onFailure(int resultCode, String error) {
            dismissLoading();
            if (!TextUtils.isEmpty(error)) {
                showToast(error);
            }
        }
    };


    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode instead of closing the screen.
        if (isEditMode) {
            editItem.performClick();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View item, int position, long id) {
        // Each row view's tag is expected to hold its entry.
        MsgListEntry_New entry = (MsgListEntry_New) item.getTag();
        if (isEditMode) {
            entry.isChecked = !entry.isChecked;
            msgListAdapter.notifyDataSetChanged();

            // Recounts checked entries after the toggle so the select-all label matches: "取消全选"
            // when all are checked, otherwise "全选".
            int count = 0;
            for (MsgListEntry_New msgEntry : msgListAdapter.getList()) {
                if (msgEntry.isChecked) {
                    count++;
                }
            }
            if (msgListAdapter.getCount() == count) {
                selectAllButton.setText("取消全选");
            } else {
                selectAllButton.setText("全选");
            }
        } else {
            // Outside edit mode, an unread entry is checked so that setMsgRead includes it. The
            // detail screen then opens with the entry passed as "MsgData".
            if ("0".equals(entry.isRead)) {
               entry.isChecked = true;
               setMsgRead(item);
            }
            redirect(MsgDetailActivity_New.class, "MsgData", entry);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View item, int position, long id) {
        // Enters edit mode through the title button and pre-checks the pressed row. Returning true
        // consumes the long press.
        if (!isEditMode) {
            editItem.performClick(); // 进入编辑模式
            MsgListEntry_New entry = (MsgListEntry_New) item.getTag();
            entry.isChecked = true;
        }
        return true;
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeListView> refreshView) {
        postMsg(0);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeListView> refreshView) {
        isPullUpAction = true;
        // The next page comes from the loaded count as (size-1)/10 + 1, with page 0 being the
        // first load. For example, 10 items request page 1 and 15 items request page 2.
        int size = msgListAdapter.getCount();
        // With nothing loaded there is no next page: stop the spinner, leave edit mode, and clear
        // the flag without sending a request.
        if (size == 0) {
            msgListView.onRefreshComplete();
            if (isEditMode) {
                editItem.performClick(); // 退出编辑模式
            }
            isPullUpAction = false;
        } else {
            int currentPageCount = ((size - 1) / PAGE_SIZE) + 1; // 计算当前页数
            postMsg(currentPageCount);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's text button toggles edit mode. It shows or hides the bulk-action
        // layout, swaps the label between "完成" and "编辑", and switches the adapter's checkboxes.
        if (v.getId() == R.id.tb_text_btn) {
            TextView textBtn = (TextView) v;
            textBtn.setText("完成");
            LinearLayout layoutActionBtn = (LinearLayout) findViewById(R.id.layout_msg_edit);
            isEditMode = !isEditMode;
            if (isEditMode) {
                selectAllButton.setText("全选");
                layoutActionBtn.setVisibility(View.VISIBLE);
                textBtn.setText("完成");
            } else {
                layoutActionBtn.setVisibility(View.GONE);
                textBtn.setText("编辑");
            }
             msgListAdapter.setCheckMode(isEditMode);

        }
    }
}
