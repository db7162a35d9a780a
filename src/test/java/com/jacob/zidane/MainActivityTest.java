/*
 * Tests MainActivity's hand-off: launching it must start BackgroundService and open the gallery
 * picker, and only an OK result sends the picked URI on as a second service start under the image
 * extra.
 */
package com.jacob.zidane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Records each startService intent; getNextStartedService hands them out oldest first and
     * gives null once none remain.
     */
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    private ShadowActivity launch() {
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Consumes the launch's own service start, so later checks see only what onActivityResult
        // sends.
        assertEquals(BackgroundService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        return activity;
    }

    @Test
    public void pickedPictureReachesTheService() {
        ShadowActivity activity = launch();
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Delivers the gallery's reply as if the picker had returned picture.
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, application.getNextStartedService().getParcelableExtra("image"));
    }

    @Test
    public void cancelledPickSendsNothing() {
        ShadowActivity activity = launch();
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick with no data must start nothing further.
        assertNull(application.getNextStartedService());
    }
}
