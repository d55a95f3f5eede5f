/*
 * Enumerates the sprite kinds that SpriteParameters can carry in its type field.
 */
package com.evvovo.beachseacoastlivewallpaper;

enum SpriteType {
    STAR,
    CLOUD,
    LEAF,
    FIREFLY,
    BIRD,
    BUTTERFLY,
    DRAGONFLY,
    BUBBLE,
    DIAMOND,
    FLOWER,
    HEART,
    SNOW,
    FISH,
    COFFEE,
    NUT,
    RAIN,
    PUMPKIN,
    SPIDER,
    BAT,
    METEOR,
    SNOWFALL,
    PETALS,
    STATIC
}
