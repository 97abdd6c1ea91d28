/*
 * Holds one response as three mutable strings (a code, a text and a stack trace), with no checks
 * on any value; the text can be set directly or taken from an exception's toString.
 */
package com.telbetix.kafka.plugin;

public class TelbetixResponse {

    private String code;
    private String text;
    private String stackTrace;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    // keeps the exception's text, never null: it is written to the response file
    public void setText(Exception e) {
        this.text = e.toString();
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
