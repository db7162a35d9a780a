/*
 * Keeps a draggable floating image, the "ball", in an overlay window for as long as the service
 * runs. The first start inflates the view, restores its saved image and position from the "pref"
 * preferences, and adds it to the WindowManager. Later starts only swap the image when an "image"
 * Uri extra is present. The touch listener moves the window with the finger, treats a short drag
 * as a tap that expands the notification panel, and otherwise snaps the ball to the nearer side
 * edge and saves that position. onDestroy removes the overlay.
 */
package com.jacob.zidane;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;

import java.lang.reflect.Method;

public class BackgroundService extends Service {
    public BackgroundService() {
    }

    public static final String PREF_NAME = "pref";
    public static final String PREF_IMAGE_PATH = "image_path";


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Non-null once the overlay has been inflated; onStartCommand, setImage(String) and onDestroy
     * all rely on it.
     */
    private View ball;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Repeated startService calls reuse the one overlay instead of adding another window.
        if (ball == null) {
            ball = View.inflate(getApplicationContext(), R.layout.topmonitor, null);
            ImageView imgBall = ball.findViewById(R.id.ball);
            imgBall.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The saved image is applied before addView, so the ball first appears with that
            // picture.
            if (getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_IMAGE_PATH, null) != null) {
                setImage(getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_IMAGE_PATH, null));
            }


            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            params.format = PixelFormat.TRANSLUCENT;
            // These flags let touches outside the ball, and key input, reach the windows
            // underneath.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner, which is
            // what the saved "x"/"y" values and the snap target mean.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt("x", 0);
            params.y = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt("y", 400);
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.windowAnimations = android.R.style.Animation_Translucent;

            ball.setOnTouchListener(new View.OnTouchListener() {


                // lastX/lastY are set only on ACTION_DOWN, so each MOVE adds a third of the
                // finger's offset from that point to the window position. For example, an offset
                // of 30.7 px casts to 30 and adds 10, while -2 adds 0 because integer division
                // truncates.
                float lastX, lastY;
                // tag is 0 until the first MOVE of a gesture; while it is 0, each event
                // re-captures the window position as the gesture's start.
                int oldOffsetX, oldOffsetY, tag = 0;//悬浮球 所需成员变量

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    float x = event.getX();
                    float y = event.getY();
                    if (tag == 0) {
                        oldOffsetX = params.x;    // 偏移量
                        oldOffsetY = params.y;    // 偏移量
                    }
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastX = x;
                        lastY = y;
                        ball.findViewById(R.id.ball).animate().scaleX(0.8f).scaleY(0.8f).start();
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        params.x += (int) (x - lastX) / 3;
                        params.y += (int) (y - lastY) / 3;

                        tag = 1;
                        windowManager.updateViewLayout(ball, params);  //刷新
                    } else if (action == MotionEvent.ACTION_UP) {
                        int newOffsetX = params.x;
                        int newOffsetY = params.y;
                        ball.findViewById(R.id.ball).animate().scaleX(1.0f).scaleY(1.0f).start();

                        // A gesture that shifted the window by at most 20 px on both axes counts
                        // as a tap; for example, 15 px right and 5 px down is a tap.
                        if (Math.abs(oldOffsetX - newOffsetX) <= 20
                                && Math.abs(oldOffsetY - newOffsetY) <= 20) {
                            onFloatViewClick();
                        } else {

                            long windowWidth = windowManager.getDefaultDisplay().getWidth();
                            int dest = 0;
                            // The ball snaps right when its left edge is past half the free width.
                            // With a width of 1080 and a ball of 120, x=500 gives 1000 > 960, so
                            // dest is 960; x=400 gives 800, so dest stays 0.
                            if (params.x * 2 > windowWidth - ball.getWidth()) {
                                //当前的x轴加起来超过了屏幕的中心 就向右移动
                                dest = (int) (windowWidth - ball.getWidth());
                            }
                            // The snapped destination is saved before the animation runs, so the
                            // next fresh start places the ball at the edge.
                            getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt("x", dest).apply();
                            getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putInt("y", params.y).apply();
                            // Only x animates, from its current value to dest over 500 ms; each
                            // frame writes params.x and relayouts the window.
                            final ValueAnimator va = ValueAnimator.ofInt(params.x, dest);
                            va.setDuration(500);
                            va.setInterpolator(new BounceInterpolator());
                            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {

                                    params.x = (Integer) animation.getAnimatedValue();
                                    windowManager.updateViewLayout(ball, params);

                                }
                            });
                            va.start();
                        }
                        // Resetting tag makes the next gesture re-capture its start position.
                        tag = 0;
                    }
                    // Every event is consumed so the view keeps receiving MOVE and UP.
                    return true;
                }
            });

            windowManager.addView(ball, params);
        } else {
            Uri image = intent.getParcelableExtra("image");
            if (image != null) setImage(image);
        }

        // START_STICKY asks the system to restart the service after it is killed; a new instance
        // rebuilds the ball from preferences.
        return START_STICKY;
    }

    /**
     * Resolves the content Uri to a file path through the MediaStore DATA column and saves the
     * path for later starts. With no cursor, row or path, the ball keeps its image.
     */
    private void setImage(Uri image) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // Get the cursor
        Cursor cursor = getContentResolver().query(image,
                filePathColumn, null, null, null);
        if (cursor == null) return;
        // Move to first row
        boolean found = cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        // getColumnIndex returns -1 when the column is absent, and then no path is read.
        String picturePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        cursor.close();
        if (picturePath == null) return;
        // The path is saved before decoding, so later starts retry it through setImage(String).
        getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_IMAGE_PATH, picturePath).apply();
        setImage(picturePath);
    }

    /**
     * The file is decoded at full size. The corner radius is a fixed 100 bitmap pixels, so a
     * 200x200 image becomes a circle while larger images keep flatter sides.
     */
    private void setImage(String picturePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
        // A deleted or unreadable file leaves the ball as it is.
        if (bitmap == null) return;
        // The image is drawn through its shader into a new transparent ARGB_8888 bitmap, so the
        // corners outside the rounded rect stay clear.
        Bitmap mutableBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // 画圆角
        canvas.drawRoundRect(new RectF(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight()), 100, 100, paint);

        ImageView imgBall = ball.findViewById(R.id.ball);
        imgBall.setImageBitmap(mutableBitmap);
    }


    @Override
    public void onDestroy() {
        // The null check covers a service destroyed before its first start created the ball.
        if (ball != null) ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(ball);
        super.onDestroy();
    }

    /**
     * 点击悬浮框，展开通知栏
     */
    private void onFloatViewClick() {
        // The status bar service is reached by reflection. Its expand method is named "expand" up
        // to API 16 and "expandNotificationsPanel" after. Any failure in lookup or invoke,
        // including a null service, is caught and only printed, so the tap then does nothing.
        try {
            Object statusBarService = this.getSystemService("statusbar");
            Method expand;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                expand = statusBarService.getClass().getMethod("expand");
            } else {
                expand = statusBarService.getClass().getMethod("expandNotificationsPanel");
            }
            expand.invoke(statusBarService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
