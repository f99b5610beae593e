/*
 * Player kinds; only streaming is defined.
 */
package com.Music.CNCO.Offline;

public enum PlayerType {
    STREAM
}
