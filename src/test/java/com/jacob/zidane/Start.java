package com.jacob.zidane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.WindowManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app as Android would, under Robolectric, and prints the ball's window.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // Robolectric only records the started service; the host creates it and delivers the start.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) BackgroundServiceTest.ball().getLayoutParams();
        System.out.println("ball window: x " + params.x + ", y " + params.y + ", type " + params.type
                + ", picture " + (BackgroundServiceTest.ball().getDrawable() instanceof BitmapDrawable ? "set" : "not set"));
    }
}
