/*
 * Stand-in for the Android Game Development Kit's GameTextInput State, which no registry serves:
 * the text of an input field with its selection and composing range.
 */
package com.google.androidgamesdk.gametextinput;

public final class State {
    public String text;
    public int selectionStart;
    public int selectionEnd;
    public int composingRegionStart;
    public int composingRegionEnd;

    public State(String text, int selectionStart, int selectionEnd, int composingRegionStart, int composingRegionEnd) {
        this.text = text;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        this.composingRegionStart = composingRegionStart;
        this.composingRegionEnd = composingRegionEnd;
    }
}
