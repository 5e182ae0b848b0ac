package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Platform;
import standin.ShadowJniClient;

/**
 * When the platform socket connects the library asks for load balancing; LoadBalancer asks
 * the master, falls back to the slave, and hands the server list to the library.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadBalanceTest {

    /** the seed's server list, as the balancers answer it */
    private static final String SERVERS = "[\"mobile.platform.example:6900\"]";

    @Before
    public void install() throws Exception {
        Screens.install();
    }

    @Test
    public void theMastersListReachesTheSocketLayerWhenThePlatformSocketConnects() throws Exception {
        Screens.launch();
        assertEquals("balancers on 127.0.0.1:80 (held by another test JVM? rerun)", SERVERS, serverList());
    }

    @Test
    public void withTheMasterDownTheSlaveAnswers() throws Exception {
        Platform.stopHost("master-lb");
        Screens.launch();
        assertEquals("balancers on 127.0.0.1:80 (held by another test JVM? rerun)", SERVERS, serverList());
    }

    @Test
    public void afterAFailoverTheNextLoadBalancingAsksTheMasterAgain() throws Exception {
        Platform.stopHost("master-lb");
        Screens.launch();
        assertEquals("balancers on 127.0.0.1:80 (held by another test JVM? rerun)", SERVERS, serverList());

        Platform.startHost("master-lb");
        Platform.stopHost("slave-lb");
        ShadowJniClient.forgetServerList();
        Platform.push("{\"CMD\":\"LOAD_BALANCE\",\"code\":1,\"MSG\":\"server/list?apptype=8\"}");
        assertEquals(SERVERS, serverList());
    }

    @Test
    public void withBothDownNoListIsHandedOn() throws Exception {
        Platform.stopHost("master-lb");
        Platform.stopHost("slave-lb");
        Screens.launch();
        assertNull("balancers on 127.0.0.1:80 (held by another test JVM? rerun)", serverList());
    }

    /** The list the library holds once the balancers have answered (waits up to 5 s). */
    private static String serverList() throws Exception {
        for (int i = 0; i < 50 && ShadowJniClient.serverList() == null; i++) {
            Screens.idle(100);
        }
        return ShadowJniClient.serverList();
    }
}
