package com.velsabex.c1952d.chery;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): brings up the platform/car stand-in, starts the launcher activity under
 * Robolectric and prints the screen it lands on with its visible texts. The normal test run
 * leaves it out (its name is no test's); `mvn test -Dtest=AppStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = Screens.launch();
        System.out.println("== " + screen.getClass().getName());
        System.out.println(Screens.texts(screen));
    }
}
