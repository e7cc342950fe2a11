/*
 * No method here assigns the map, so getStatusMap returns null unless something outside fills the
 * field.
 */
package com.jalsania.questionnaire.model;

import java.util.Map;

public class SurveyStatusV4Resp {
    /**
     * Survey id to whether the role has answered it.
     */
    private Map<String, Boolean> statusMap;

    public Map<String, Boolean> getStatusMap() {
        return statusMap;
    }

    @Override
    public String toString() {
        return "SurveyStatusV4Resp{statusMap=" + statusMap + "}";
    }
}
