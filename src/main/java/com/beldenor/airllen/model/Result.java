/*
 * Reply envelope with three parts; an unfilled Result reads as a failure: state false, empty
 * message, null value.
 */
package com.beldenor.airllen.model;

// 服务器返回结果：{"state":..., "msg":..., "value":...}
public class Result {
    private boolean state = false;
    private String msg = "";
    private Object value = null;

    public boolean getState() { return state; }

    public void setState(boolean state) { this.state = state; }

    public String getMsg() { return msg; }

    public void setMsg(String msg) { this.msg = msg; }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }
}
