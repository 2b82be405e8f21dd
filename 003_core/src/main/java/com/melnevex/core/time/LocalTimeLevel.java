package com.melnevex.core.time;

/** A level that carries its own {@link LevelTime} state; mixed into {@code Level}. */
public interface LocalTimeLevel {
    /**
     * Each level returns its own state; LevelTime.localSubject reads it through this.
     */
    LevelTime melnevex$time();
}
