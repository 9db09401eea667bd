/*
 * Maps the server's reply envelope: jsoniter fills code, desc and results from the JSON, and the
 * call counts as a success only when code is 1. The extra getters are marked @JsonIgnore so they
 * are not taken as extra JSON properties.
 */
package com.lormevio.accounting.net;

import com.jsoniter.annotation.JsonIgnore;

/**
 * The server's answer: {"code": 1, "desc": "...", "results": ...}. A code of 1 is success.
 * getResult, getResults and getData all read "results"; getMessage reads "desc".
 */
public class ApiResponse<T> {

    private int code;
    private String desc;
    private T results;

    public boolean isSuccess() {
        // Any other code is a failure, including the default 0 when the JSON has no code field.
        return code == 1;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public T getResults() {
        return results;
    }

    @JsonIgnore
    public String getMessage() {
        return desc;
    }

    @JsonIgnore
    public T getResult() {
        return results;
    }

    @JsonIgnore
    public T getData() {
        return results;
    }
}
