package com.ralvavan.dp.reader.layoutelements.slice;

/**
 * Hears the course of a slice game: ready, started, ended.
 */
public interface SliceGameListener {

    /**
     * How a round ended: the image rebuilt (WIN), rebuilt with a next round prepared (CONTINUE),
     * or the time ran out (TIMEOUT).
     */
    enum GameEnding {
        WIN, CONTINUE, TIMEOUT
    }

    void onGameReady(int index);

    void onSliceGameStarted(int timeScale);

    void onSliceGameEnded(GameEnding about);
}
