/*
 * These four fields are read from the logic JSON, then written back by
 * QuestionnaireRepository.surveyMetaV4 as the request body, where logicData is added beside them.
 */
package com.jalsania.questionnaire.model;

/**
 * Read by Gson from the game's logic JSON; its other keys are left out.
 */
public class SurveyMetaV4Req {
    private String gameId;
    private String roleId;
    private String zoneId;
    private String lang;

    public String getGameId() {
        return gameId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getLang() {
        return lang;
    }
}
