/*
 * Checks where launch leads: with no session it reaches LoginActivity, and after one login a
 * second Screens.launch reaches MainActivity and ShadowJniClient records the phone as the socket
 * layer's user.
 */
package com.velsabex.c1952d.chery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velsabex.c1952d.chery.ui.LoginActivity;
import com.velsabex.c1952d.chery.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShadowJniClient;

/**
 * The splash leads to Login without a stored session, to Main with one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Runs before every test, so each test's Screens.launch happens after Screens.install.
     */
    @Before
    public void install() throws Exception {
        Screens.install();
    }

    @Test
    public void withoutAStoredSessionTheSplashLeadsToLogin() throws Exception {
        assertTrue(Screens.launch() instanceof LoginActivity);
    }

    @Test
    public void aStoredSessionLeadsToMainAndHandsTheUserToTheSocketLayer() throws Exception {
        // The first launch logs in, which stores the session that the second launch finds.
        Activity main = Screens.login(Screens.launch(), "13800000001", "abc12345");
        assertTrue(main instanceof MainActivity);

        Activity again = Screens.launch();

        // The failure message is the class that actually opened.
        assertTrue(again.getClass().getName(), again instanceof MainActivity);
        assertEquals("13800000001", ShadowJniClient.user());
    }
}
