/*
 * Logs in, then drives NetworkStatusBroadcast by changing the shadowed Wi-Fi and connectivity
 * state and sending the connectivity broadcast. After each change it checks ProtocolManager's
 * sockets and the Car tab's link label. The steps build on each other: the car Wi-Fi socket is
 * opened and closed first, then the platform connection is dropped and restored. A remote command
 * at the end shows the restored session works.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.protocol.socket.client.constant.SocketType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * On a connectivity change NetworkStatusBroadcast adds the platform socket when the network
 * is up, and adds or removes the car's Wi-Fi socket by the "RL_" hotspot name.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private Application app;

    @Before
    public void install() throws Exception {
        app = Screens.install();
    }

    @Test
    public void connectivityChangesAddAndRemoveTheSockets() throws Exception {
        Activity main = Screens.login(Screens.launch(), "13800000001", "abc12345");
        Screens.idle(1000);
        // Taken from the same ManagerFactory singleton the app uses, so its socket state is the
        // app's own.
        ProtocolManager protocol = (ProtocolManager) ManagerFactory.getInstance().getManager(app, ProtocolManager.class);
        TextView link = main.findViewById(R.id.tv_car_status_device_connect_status);
        assertEquals("已连接", link.getText().toString());

        // An SSID starting with RL_ counts as the car's hotspot: the car Wi-Fi socket opens and
        // the label switches to WIFI直连.
        joinWifi("RL_000001");
        assertTrue(protocol.isOpen(SocketType.CAR_WIFI_SOCKET));
        assertEquals("WIFI直连", link.getText().toString());

        // Any other SSID closes the car Wi-Fi socket again.
        joinWifi("Office");
        assertFalse(protocol.isOpen(SocketType.CAR_WIFI_SOCKET));
        assertEquals("已连接", link.getText().toString());

        // the network goes and the platform connection with it
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // The broadcast only adds the platform socket, so the test removes it itself to model the
        // lost connection.
        protocol.removeSocket(SocketType.PLATFORM_SOCKET);
        changed();
        assertEquals("未连接", link.getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the network reported available again, the broadcast adds the platform socket back.
        changed();
        assertTrue(protocol.isOpen(SocketType.PLATFORM_SOCKET));
        assertEquals("已连接", link.getText().toString());
        // the session is back: a command goes through
        ControlsTest.tap(main, R.id.btn_car_status_bottom5);
        ControlsTest.password(main);
        Screens.idle(1500);
        assertEquals("车锁开启成功", ShadowToast.getTextOfLatestToast());
    }

    private void joinWifi(String ssid) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Setting the connection info alone does not reach the app; the connectivity broadcast
        // makes the receiver read it.
        changed();
    }

    private void changed() throws Exception {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One second lets the receiver and the socket work it starts finish before the checks.
        Screens.idle(1000);
    }
}
