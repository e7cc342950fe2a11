/*
 * A process-wide singleton guarded by its own lock: every method is synchronized, and lists and
 * maps leave it only as copies, so callers cannot change the stored state. Metas are replaced as a
 * whole, while status entries accumulate by survey id until clearAll. The answered and unanswered
 * filters split a caller's list of metas by that status.
 */
package com.jalsania.questionnaire.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The current session's logic data, survey metas and answered status. Getters return copies.
 */
public class SurveyDataStore {
    private static final SurveyDataStore INSTANCE = new SurveyDataStore();

    private String logicData;
    private final List<SurveyMetaV4> surveyMeta = new ArrayList<>();
    private final Map<String, Boolean> surveyStatus = new HashMap<>();

    private SurveyDataStore() {
    }

    public static SurveyDataStore getInstance() {
        return INSTANCE;
    }

    public synchronized String getLogicData() {
        return logicData;
    }

    public synchronized void setLogicData(String logicData) {
        this.logicData = logicData;
    }

    /**
     * Replaces the stored metas.
     */
    public synchronized void updateSurveyMeta(List<SurveyMetaV4> metas) {
        // Clearing first means a null list leaves the stored metas empty.
        surveyMeta.clear();
        if (metas != null) {
            surveyMeta.addAll(metas);
        }
    }

    /**
     * Merges the given status into the stored one; null changes nothing.
     */
    public synchronized void updateSurveyStatus(Map<String, Boolean> status) {
        if (status != null) {
            // Ids absent from the new map keep their old value, so status entries only grow or
            // change until clearAll.
            surveyStatus.putAll(status);
        }
    }

    public synchronized List<SurveyMetaV4> getSurveyMeta() {
        return new ArrayList<>(surveyMeta);
    }

    public synchronized Map<String, Boolean> getSurveyStatus() {
        return new HashMap<>(surveyStatus);
    }

    public synchronized void clearAll() {
        logicData = null;
        surveyMeta.clear();
        surveyStatus.clear();
    }

    /**
     * The given metas whose survey the role has answered.
     */
    public synchronized List<SurveyMetaV4> getAnsweredSurveys(List<SurveyMetaV4> metas) {
        List<SurveyMetaV4> result = new ArrayList<>();
        for (SurveyMetaV4 meta : metas) {
            // With status {s1:true, s2:false} and metas s1, s2, s3, this gives [s1], and the
            // unanswered filter gives [s2, s3].
            if (Boolean.TRUE.equals(surveyStatus.get(meta.getSurveyId()))) {
                result.add(meta);
            }
        }
        return result;
    }

    /**
     * The given metas not known as answered, including those without a status yet.
     */
    public synchronized List<SurveyMetaV4> getUnansweredSurveys(List<SurveyMetaV4> metas) {
        List<SurveyMetaV4> result = new ArrayList<>();
        for (SurveyMetaV4 meta : metas) {
            // A missing status and a false one both count as unanswered.
            if (!Boolean.TRUE.equals(surveyStatus.get(meta.getSurveyId()))) {
                result.add(meta);
            }
        }
        return result;
    }
}
