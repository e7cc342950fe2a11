/*
 * One survey's id and rule as Gson reads them; the id is the key SurveyDataStore uses for answered
 * status.
 */
package com.jalsania.questionnaire.model;

public class SurveyMetaV4 {
    private String surveyId;
    /**
     * The survey's JsonLogic rule, as JSON text.
     */
    private String jsonLogic;

    public String getSurveyId() {
        return surveyId;
    }

    public String getJsonLogic() {
        return jsonLogic;
    }

    @Override
    public String toString() {
        return "SurveyMetaV4{surveyId='" + surveyId + "', jsonLogic=" + jsonLogic + "}";
    }
}
