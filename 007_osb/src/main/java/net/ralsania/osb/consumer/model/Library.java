/*
 * Library names in wire form; through @JsonValue, Jackson writes each constant as its getValue
 * text, so REQUESTED becomes "Requested".
 */
package net.ralsania.osb.consumer.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Available values for enum Library
 */
public enum Library {
    SPONSOR("Sponsor"),
    REQUESTED("Requested");

    private final String value;

    Library(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }
}
