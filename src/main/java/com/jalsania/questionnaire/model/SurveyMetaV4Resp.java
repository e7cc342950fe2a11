/*
 * The meta reply's data: the survey metas and an optional delay, each null when the server leaves
 * it out.
 */
package com.jalsania.questionnaire.model;

import java.util.List;

public class SurveyMetaV4Resp {
    private List<SurveyMetaV4> surveyMetas;
    private Integer delaySecond;

    public List<SurveyMetaV4> getSurveyMetas() {
        return surveyMetas;
    }

    public Integer getDelaySecond() {
        return delaySecond;
    }

    @Override
    public String toString() {
        return "SurveyMetaV4Resp{surveyMetas=" + surveyMetas + ", delaySecond=" + delaySecond + "}";
    }
}
