/*
 * Four string fields that Gson writes by name as the request body.
 */
package com.jalsania.questionnaire.model;

/**
 * Request of the older survey list, filled from the game's JSON.
 */
public class SurveyListReq {
    private String gameId;
    private String roleId;
    private String zoneId;
    private String lang;
}
