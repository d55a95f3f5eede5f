/*
 * Holds the configuration for one sprite: name, frame count, size, start position, trajectory
 * flags, type, behavior list, delay, gravity and wind. Values come either from the no-argument
 * constructor plus setters, or from the full constructor. The two paths differ in the behavior
 * list: the first seeds it with DEFAULT and the second leaves it empty. Getters return the stored
 * objects themselves, so the Point and the list are shared with callers.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.graphics.Point;

import java.util.ArrayList;

public class SpriteParameters {
    private String name;
    /**
     * These defaults (one frame, size 1, delay 1000, no gravity or wind) matter only for the
     * no-argument path, because the full constructor overwrites every one of them.
     */
    private int frames = 1;
    private int size = 1;
    private Point position;
    private boolean trajectoryRandom = false;
    private boolean trajectorySin = false;
    private SpriteType type;
    private ArrayList<SpriteBehavior> behaviors;
    private int delay = 1000;
    private int gravity = 0;
    private int wind = 0;

    public SpriteParameters() {
        behaviors = new ArrayList<SpriteBehavior>();
        // Every sprite built through this constructor starts with DEFAULT as its first behavior.
        behaviors.add(SpriteBehavior.DEFAULT);
    }

    public SpriteParameters(
            String name,
            int frames,
            int size,
            Point position,
            boolean trajectoryRandom,
            boolean trajectorySin,
            SpriteType type,
            int delay,
            int gravity,
            int wind
    ) {
        this.name = name;
        this.frames = frames;
        this.size = size;
        this.position = position;
        this.trajectoryRandom = trajectoryRandom;
        this.trajectorySin = trajectorySin;
        this.type = type;
        // This list starts empty with no DEFAULT entry, so a sprite built this way has only the
        // behaviors later passed to addBehavior.
        this.behaviors = new ArrayList<SpriteBehavior>();
        this.delay = delay;
        this.gravity = gravity;
        this.wind = wind;
    }

    public int getFrames() {
        return frames;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Point getPosition() {
        return position;
    }

    public void setPosition(Point position) {
        this.position = position;
    }

    public boolean isTrajectoryRandom() {
        return trajectoryRandom;
    }

    public void setTrajectoryRandom(boolean trajectoryRandom) {
        this.trajectoryRandom = trajectoryRandom;
    }

    public SpriteType getType() {
        return type;
    }

    public void setType(SpriteType type) {
        this.type = type;
    }

    /**
     * Returns the live list rather than a copy, so changes made by a caller alter this sprite's
     * behaviors directly.
     */
    public ArrayList<SpriteBehavior> getBehaviors() {
        return behaviors;
    }

    /**
     * Appends without checking for duplicates, so the same behavior can appear more than once.
     */
    public void addBehavior(SpriteBehavior behavior) {
        this.behaviors.add(behavior);
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getWind() {
        return wind;
    }

    public void setWind(int wind) {
        this.wind = wind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTrajectorySin() {
        return trajectorySin;
    }

    public void setTrajectorySin(boolean trajectorySin) {
        this.trajectorySin = trajectorySin;
    }
}
