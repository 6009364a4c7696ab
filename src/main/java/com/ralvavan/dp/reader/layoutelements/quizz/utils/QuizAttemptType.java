/*
 * Lists quiz attempt states with the integer codes they are stored under. fromInt maps 0 to 3 back
 * to their states, and every other code, such as -1 or 4, to UNKNOW.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.utils;

/**
 * Class for quiz attempt enumeration.
 */
public enum QuizAttemptType {

    FIRST(0),
    NOT_FIRST(1),
    INFINITE(2),
    NO_MORE(3),
    UNKNOW(4);

    private int _attemptType;

    QuizAttemptType(int type) {
        _attemptType = type;
    }

    public static QuizAttemptType fromInt(int type) {

        switch (type) {

            case (0):
                return FIRST;

            case (1):
                return NOT_FIRST;

            case (2):
                return INFINITE;

            case (3):
                return NO_MORE;

            default:
                return UNKNOW;
        }
    }

    public int getAttemptType() {
        return _attemptType;
    }
}
