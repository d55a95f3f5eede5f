package com.evvovo.beachseacoastlivewallpaper;

/**
 * What a sprite does besides playing its frames and moving, as read from the words of its name.
 * A sprite may have several.
 */
enum SpriteBehavior {
    DEFAULT,
    ROTATE,
    PENDULUM,
    SCALE,
    PRESS,
    FIREWORK,
    STAMP
}
