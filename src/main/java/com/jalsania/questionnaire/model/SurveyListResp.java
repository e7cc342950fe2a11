/*
 * Read by Gson from the reply's data; delaySecond is an Integer, so it stays null when the server
 * leaves it out.
 */
package com.jalsania.questionnaire.model;

public class SurveyListResp {
    /**
     * The surveys as a JSON array in text form, passed on to the game as it is.
     */
    private String surveyInfo;
    private Integer delaySecond;

    public String getSurveyInfo() {
        return surveyInfo;
    }

    public Integer getDelaySecond() {
        return delaySecond;
    }

    @Override
    public String toString() {
        return "SurveyListResp{surveyInfo=" + surveyInfo + ", delaySecond=" + delaySecond + "}";
    }
}
