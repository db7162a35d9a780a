/*
 * Robolectric tests for the floating ball that BackgroundService shows in a window. Each test
 * starts the service through start(), finds the ball by its view id among all the process's
 * windows, and drives it with synthetic touches. A shadow status bar counts panel expansions, and
 * a stub content provider answers media queries; the tests set both through static fields. ball()
 * reads the newest ball window, so assertions after a further start() see what the latest service
 * shows.
 */
package com.jacob.zidane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundServiceTest.CountingStatusBar.class)
public class BackgroundServiceTest {

    /**
     * Only the panel expansion is replaced, so a tap that reaches expandNotificationsPanel is
     * counted instead of acting.
     */
    @Implements(StatusBarManager.class)
    public static class CountingStatusBar extends ShadowStatusBarManager {
        /**
         * Static, so it outlives a single test; the tap test resets it after start and before the
         * gestures it counts.
         */
        static int expands;

        @Implementation
        protected void expandNotificationsPanel() {
            expands++;
        }
    }

    /**
     * Plays the media store: once registered under the media authority, it answers every query
     * with a one-row cursor whose DATA column holds path.
     */
    public static class Media extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // A null path gives no cursor at all, which the picture test uses to check that the
            // ball keeps its current picture.
            if (path == null) return null;
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The ball windows among all of the process's windows, oldest first. */
    static List<ImageView> balls() {
        List<ImageView> balls = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getId() == R.id.ball) balls.add((ImageView) view);
        }
        return balls;
    }

    static ImageView ball() {
        // The last entry is the newest ball window; with no ball window, get(-1) throws
        // IndexOutOfBoundsException.
        return balls().get(balls().size() - 1);
    }

    private static ServiceController<BackgroundService> start() {
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        // Runs the work the service posted to the main looper, so the window exists before a test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) ball().getLayoutParams();
    }

    /** Down at the view's origin, one move to (dx, dy), up there; then the bounce runs out. */
    private static void gesture(float dx, float dy) {
        View ball = ball();
        // Coordinates are relative to the view, so dx, dy is the finger's travel; the tests'
        // figures have the window follow at a third of it, 45 to 15 and 600, 300 to 200, 100.
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, dx, dy, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, dx, dy, 0));
        // One second of looper time lets the bounce finish, so params hold the final position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void startAddsTheBallWindowOnce() {
        // A second command to the same service must not add another window; the ball starts at x
        // 0, y 400 as a system alert window.
        start().startCommand(0, 2);
        assertEquals(1, balls().size());
        assertEquals(0, params().x);
        assertEquals(400, params().y);
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params().type);
    }

    @Test
    public void dragSnapsToTheNearerEdgeAndIsRestored() {
        start();
        int right = ball().getResources().getDisplayMetrics().widthPixels - ball().getWidth();

        gesture(600, 300); // x 200, y 500: past the middle
        assertEquals(right, params().x);
        assertEquals(500, params().y);

        // A fresh service must put its ball where the previous one was left.
        start();
        assertEquals(right, params().x);
        assertEquals(500, params().y);

        // The window ends 200 px left of the right edge, and the test expects a snap to x 0.
        gesture(-600, 0); // x right - 200: not past the middle
        assertEquals(0, params().x);
    }

    @Test
    public void tapsExpandTheNotificationPanelEachFromItsOwnStart() {
        start();
        // Reset after start, so only the two gestures are counted.
        CountingStatusBar.expands = 0;
        gesture(45, 0); // the window moves 15 px
        // Each gesture counts as a tap measured from its own down point, yet the window still
        // moves, ending at x 30.
        gesture(45, 0); // 15 px more: 30 from the first start, yet a tap of its own
        assertEquals(2, CountingStatusBar.expands);
        assertEquals(30, params().x);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chosenPictureIsShownRoundedAndRestored() throws Exception {
        // An opaque red 300 by 300 PNG lets the test check both a corner and the centre after
        // rounding.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        Bitmap red = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Media.path = file.getPath();
        Robolectric.setupContentProvider(Media.class, "media");

        ServiceController<BackgroundService> service = start();
        Intent pick = new Intent().putExtra("image", Uri.parse("content://media/external/images/media/1"));
        service.withIntent(pick).startCommand(0, 2);
        Bitmap shown = ((BitmapDrawable) ball().getDrawable()).getBitmap();
        // A transparent corner with a red centre shows that the picture was clipped round.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(Color.RED, shown.getPixel(150, 150));

        // An intent without the image extra, and then a query with no cursor, must both leave the
        // same bitmap object in place.
        service.withIntent(new Intent()).startCommand(0, 3); // a cancelled pick
        Media.path = null; // a provider that gives no cursor
        service.withIntent(pick).startCommand(0, 4);
        assertSame(shown, ((BitmapDrawable) ball().getDrawable()).getBitmap());

        start();
        assertEquals(Color.RED, ((BitmapDrawable) ball().getDrawable()).getBitmap().getPixel(150, 150));

        file.delete(); // the saved picture is gone: the ball starts with its placeholder
        start();
        assertFalse(ball().getDrawable() instanceof BitmapDrawable);
    }
}
