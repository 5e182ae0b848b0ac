/*
 * Lists the users authorized on a device. initData registers authUserListListener for
 * GET_AUTH_LIST and then submits one request, over the car Wi-Fi socket if it is open or else the
 * platform socket. Each success event carries one user plus current and total counts. Entries
 * collect in showingMap, keyed by phone, until its size equals the total; then the list is shown
 * on the UI thread and the listener is removed. onDestroy also removes the listener.
 */
package com.velsabex.c1952d.chery.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.database.UserDB;
import com.velsabex.c1952d.chery.entry.AuthUserListEntry;
import com.velsabex.c1952d.chery.logic.manager.AccountManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.adapter.AuthUserListAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.event.EventListener;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.socket.SocketAction;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AuthUserListActivity extends TemplateActivity {

    private PullToRefreshListView authUserListView;
    private AuthUserListAdapter authUserListAdapter;
    private HashMap<String, AuthUserListEntry> showingMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventManager.getEventManager(this).removeEvent(authUserListListener);
    }

    private void initView() {
        setContentView(R.layout.activity_auth_user_list);
        mTitleBar.setTitle(getString(R.string.auth_user_list));
        mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
        authUserListView = (PullToRefreshListView) findViewById(R.id.auth_user_list);

        authUserListAdapter = new AuthUserListAdapter(this);
        authUserListView.setAdapter(authUserListAdapter);
    }

    private void initData() {
        // The listener is registered before the request is submitted so no reply arrives unheard.
        EventManager.getEventManager(this).addEventListener(
                CommandType.GET_AUTH_LIST.getValue(), authUserListListener);

        showingMap = new HashMap<>();
        String equiId = getIntent().getStringExtra("equipid");

        AccountManager accountManager = getManager(AccountManager.class);
        getAuthUserList(equiId, accountManager.getUuid());
    }

    /**
     * 获取授权用户列表
     */
    private void getAuthUserList(String keyEquipId, String keyUuid) {
        ProtocolManager protocolManager = getManager(ProtocolManager.class);
        SocketType socketType = protocolManager.isOpen(SocketType.CAR_WIFI_SOCKET) ? SocketType.CAR_WIFI_SOCKET : SocketType.PLATFORM_SOCKET;

        // The loading indicator is dismissed only on completion, on an empty result or on failure.
        showLoading(getString(R.string.app_waiting));
        SocketAction action = new SocketAction(this, CommandType.GET_AUTH_LIST, socketType);
        action.addParam(ParamsKeyConstant.KEY_EQUIP_ID, keyEquipId);
        action.addParam(ParamsKeyConstant.KEY_UUID, keyUuid);
        protocolManager.submit(action);
    }

    private EventListener authUserListListener = new EventListener() {
        @Override
        public void onEvent(Map<String, Object> params) {
            // Code 1 means success; the "action" string must match a CommandType value, and a
            // success with no match is dropped while loading stays shown.
            int code = (Integer) params.get(ParamsKeyConstant.KEY_CODE);
            if (code == 1) {
                CommandType[] types = CommandType.values();
                String action = (String) params.get("action");
                for (CommandType type : types) {
                    if (type.getValue().equals(action)) {
                        onSuccess(type, params);
                        return;
                    }
                }
            } else {
                onFailed(code, (String) params.get(ParamsKeyConstant.KEY_MSG));
            }

        }

        public void onSuccess(CommandType type, Map<String, Object> params) {
            String phonenum = String.valueOf(params.get(ParamsKeyConstant.KEY_AUTH_PHONE));
            AuthUserListEntry item;
            // Both counts default to -1, so a reply whose counts fail to parse (sum -2), or a
            // reply with 0 and 0, is treated as having no authorized users.
            int cnum = -1;
            int totalcnum = -1;
            try {
                cnum = Integer.valueOf(String.valueOf(params.get(ParamsKeyConstant.KEY_AUTH_CURRENT_NUMBER)));
                totalcnum = Integer.valueOf(String.valueOf(params.get(ParamsKeyConstant.KEY_AUTH_TOTAL_NUMBER)));
            } catch (Exception e) {
                Logger.e(e);
            }
            if (cnum + totalcnum < 1) {
                authUserListAdapter.clear();
                dismissLoading();
                showToast(getString(R.string.auth_user_no_authorized));
            } else {
                UserDB userDB = getDatabase(UserDB.class);

                item = new AuthUserListEntry();
                item.controlLvl = String.valueOf(params.get(ParamsKeyConstant.KEY_AUTH_CTRL_LEVEL));
                item.startTime = String.valueOf(params.get(ParamsKeyConstant.KEY_AUTH_START_VALID_TIME));
                item.endTime = String.valueOf(params.get(ParamsKeyConstant.KEY_AUTH_END_VALID_TIME));

                item.phone = phonenum;
                item.uuid = String.valueOf(params.get(ParamsKeyConstant.KEY_AUTH_UUID));
                item.name = userDB.getName(phonenum);

                // Keying by phone means a repeated reply for the same phone replaces the entry, so
                // completion needs totalcnum distinct phones.
                showingMap.put(item.phone, item);
                if (showingMap.size() == totalcnum) {
                    // The adapter and loading view are updated inside runOnUiThread, whichever
                    // thread delivered the event.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                            EventManager.getEventManager(null).removeEvent(authUserListListener);
                            authUserListAdapter.setList(new ArrayList<>(showingMap.values()));
                        }
                    });
                }


            }
        }

        public void onFailed(int code, String msg) {
            dismissLoading();
            if (TextUtils.isEmpty(msg)) {
                msg = getString(R.string.hint_login_pwd_reset_timeout);
            }

            showToast(msg);
            // Entries already collected are discarded so a failed round leaves no partial list.
            showingMap.clear();
        }

    };
}
