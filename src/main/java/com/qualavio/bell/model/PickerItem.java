package com.qualavio.bell.model;

/**
 * A picker option: label is the code sent to the server, text is what the user sees.
 */
public class PickerItem {
    private String label;
    private String text;

    public PickerItem(String label, String text) {
        this.label = label;
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
