package com.evvovo.beachseacoastlivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Random;

/**
 * One element the wallpaper draws. Its bitmap is a horizontal strip of getFrames() frames, shown
 * one each getDelay() ms. It stands inside an area, the background or, on a side given as 0, the
 * display: a position token is a percent offset from the area's centre, so -50 and 50 put it at
 * the edges. A random-trajectory ("tr") sprite starts anywhere in the area instead and drifts by
 * its wind and gravity each drawn frame, coming back in on the other side when it leaves; "sin"
 * sways it sideways. Clock hands (_hour, _minute, _second) turn to the current time.
 */
public class Sprite {
    /** ROTATE turns once in this time; PENDULUM swings, SCALE pulses and "sin" sways once in SWING. */
    private static final int TURN = 4000;
    private static final int SWING = 2000;
    private static final Random random = new Random();
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Bitmap bitmap;
    private final SpriteParameters parameters;
    private final int frameWidth;
    private final int frameHeight;
    private final long start = SystemClock.uptimeMillis();
    /** When play() started a single run of the frames, or -1. */
    private long playStart = -1;
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    private int displayWidth;
    private int areaWidth;
    private int areaHeight;
    private float x;
    private float y;

    public Sprite(Context context, int index, Bitmap bitmap, SpriteParameters parameters, int displayWidth, int displayHeight, int backWidth, int backHeight) {
        this.bitmap = bitmap;
        this.parameters = parameters;
        frameWidth = bitmap == null ? 0 : bitmap.getWidth() / parameters.getFrames();
        frameHeight = bitmap == null ? 0 : bitmap.getHeight();
        reposition(displayWidth, displayHeight, backWidth, backHeight);
    }

    public SpriteParameters getSpriteParameters() {
        return parameters;
    }

    public void reposition(int displayWidth, int displayHeight, int backWidth, int backHeight) {
        this.displayWidth = displayWidth;
        areaWidth = backWidth == 0 ? displayWidth : backWidth;
        areaHeight = backHeight == 0 ? displayHeight : backHeight;
        if (parameters.isTrajectoryRandom()) {
            x = random.nextInt(Math.max(1, areaWidth));
            y = random.nextInt(Math.max(1, areaHeight));
        } else {
            Point position = parameters.getPosition() == null ? new Point(0, 0) : parameters.getPosition();
            x = (areaWidth - frameWidth) * (50 + position.x) / 100f;
            y = (areaHeight - frameHeight) * (50 + position.y) / 100f;
        }
    }

    /**
     * Centres the sprite on a point of the display, as where a touch put it.
     */
    public void moveTo(int x, int y) {
        this.x = x - frameWidth / 2f;
        this.y = y - frameHeight / 2f;
    }

    /**
     * Plays the frames once from the first; a PRESS sprite does it when touched.
     */
    public void play() {
        playStart = SystemClock.uptimeMillis();
    }

    public boolean isPlaying() {
        return playStart >= 0 && SystemClock.uptimeMillis() - playStart < (long) parameters.getFrames() * parameters.getDelay();
    }

    /**
     * A touch at a display point plays a PRESS sprite that stands there.
     */
    public void touch(int x, int y, int xPixelOffset) {
        float left = this.x - offset(xPixelOffset);
        if (parameters.getBehaviors().contains(SpriteBehavior.PRESS) && x >= left && x < left + frameWidth && y >= this.y && y < this.y + frameHeight) {
            play();
        }
    }

    /**
     * Moves the sprite one step along its trajectory, then draws its current frame. The area
     * scrolls with the background by xPixelOffset unless it is the display itself.
     */
    public void draw(Canvas canvas, int xPixelOffset) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long time = now - start;
        if (parameters.isTrajectoryRandom()) {
            x += parameters.getWind();
            y += parameters.getGravity();
            if (x >= areaWidth) {
                x = -frameWidth;
            } else if (x + frameWidth <= 0) {
                x = areaWidth;
            }
            if (y >= areaHeight) {
                y = -frameHeight;
            } else if (y + frameHeight <= 0) {
                y = areaHeight;
            }
        }
        int frame;
        if (playStart >= 0 || parameters.getBehaviors().contains(SpriteBehavior.PRESS)) {
            frame = isPlaying() ? (int) ((now - playStart) / parameters.getDelay()) : 0;
        } else {
            frame = (int) (time / parameters.getDelay() % parameters.getFrames());
        }

        float left = x - offset(xPixelOffset);
        if (parameters.isTrajectorySin()) {
            left += frameWidth * (float) Math.sin(2 * Math.PI * time / SWING);
        }
        float centreX = left + frameWidth / 2f;
        float centreY = y + frameHeight / 2f;
        canvas.save();
        String name = parameters.getName();
        if (name.contains("_hour") || name.contains("_minute") || name.contains("_second")) {
            Calendar calendar = Calendar.getInstance();
            if (name.contains("_hour")) {
                canvas.rotate((calendar.get(Calendar.HOUR) + calendar.get(Calendar.MINUTE) / 60f) * 30, centreX, centreY);
            } else if (name.contains("_minute")) {
                canvas.rotate((calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) / 60f) * 6, centreX, centreY);
            } else {
                canvas.rotate(calendar.get(Calendar.SECOND) * 6, centreX, centreY);
            }
        }
        if (parameters.getBehaviors().contains(SpriteBehavior.ROTATE)) {
            canvas.rotate(360f * (time % TURN) / TURN, centreX, centreY);
        }
        if (parameters.getBehaviors().contains(SpriteBehavior.PENDULUM)) {
            canvas.rotate(30 * (float) Math.sin(2 * Math.PI * time / SWING), centreX, y);
        }
        if (parameters.getBehaviors().contains(SpriteBehavior.SCALE)) {
            float scale = 1 + 0.25f * (float) Math.sin(2 * Math.PI * time / SWING);
            canvas.scale(scale, scale, centreX, centreY);
        }
        source.set(frame * frameWidth, 0, (frame + 1) * frameWidth, frameHeight);
        target.set(left, y, left + frameWidth, y + frameHeight);
        canvas.drawBitmap(bitmap, source, target, paint);
        canvas.restore();
    }

    private int offset(int xPixelOffset) {
        return areaWidth == displayWidth ? 0 : xPixelOffset;
    }
}
