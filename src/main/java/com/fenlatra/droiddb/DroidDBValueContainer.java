package com.fenlatra.droiddb;

/**
 * Holds a DroidDBValue that may be set and read later.
 */
public class DroidDBValueContainer {
    // The contained value
    private DroidDBValue value;

    /**
     * Creates a ValueContainer to contain a DroidDBValue. The container initially contains a null
     * value.
     */
    public DroidDBValueContainer() {
        setValue(null);
    }

    /**
     * Creates a ValueContainer and assign it a value.
     */
    public DroidDBValueContainer(DroidDBValue value) {
        setValue(value);
    }


    /**
     * Null is allowed and means no value; getValue then returns null, so callers must check before
     * use.
     */
    public void setValue(DroidDBValue value) {
        this.value = value;
    }

    public DroidDBValue getValue() {
        return value;
    }
}

// end of class DroidDBValueContainer
