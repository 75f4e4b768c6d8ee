package com.lanmetra.thechurchapp.handlers.common;

/**
 * How a table row marks itself: by its image, its position, its date, or not at all.
 */
public enum RowStyle {
    DEFAULT, IMAGE, POSITION, DATE, NONE
}
