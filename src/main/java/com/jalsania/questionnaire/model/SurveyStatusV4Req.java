/*
 * Collects a list of survey ids plus game, role, zone and language strings through chained
 * setters. Each setter stores its argument as given, null included, and returns this same object,
 * so several calls can be joined in one expression.
 */
package com.jalsania.questionnaire.model;

import java.util.List;

public class SurveyStatusV4Req {
    /**
     * The caller's list is kept by reference, so the caller's later changes to it show here.
     */
    private List<String> surveyIds;
    private String gameId;
    private String roleId;
    private String zoneId;
    private String lang;

    public SurveyStatusV4Req setSurveyIds(List<String> surveyIds) {
        this.surveyIds = surveyIds;
        return this;
    }

    public SurveyStatusV4Req setGameId(String gameId) {
        this.gameId = gameId;
        return this;
    }

    public SurveyStatusV4Req setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public SurveyStatusV4Req setZoneId(String zoneId) {
        this.zoneId = zoneId;
        return this;
    }

    public SurveyStatusV4Req setLang(String lang) {
        this.lang = lang;
        return this;
    }
}
