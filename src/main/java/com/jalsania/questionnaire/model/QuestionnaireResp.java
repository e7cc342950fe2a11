/*
 * Gson fills the three fields by reflection; only code and data have getters, and msg shows up
 * only in toString.
 */
package com.jalsania.questionnaire.model;

/**
 * The server's reply envelope: code 0 means success, data holds the payload.
 */
public class QuestionnaireResp<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "QuestionnaireResp{code=" + code + ", msg='" + msg + "', data=" + data + "}";
    }
}
