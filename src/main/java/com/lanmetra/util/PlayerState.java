package com.lanmetra.util;

/**
 * States of the app's player: Idle -> Preparing -> Prepared -> Started <-> Paused, or Error.
 */
public enum PlayerState {
    Idle,
    Preparing,
    Prepared,
    Started,
    Paused,
    Error
}
