/*
 * A bare signal with no arguments; the data itself is not passed along.
 */
package com.jalsania.questionnaire;

/**
 * Called after a sync round has stored the survey metas and their status.
 */
public interface OnSurveyDataReadyListener {
    void onReady();
}
