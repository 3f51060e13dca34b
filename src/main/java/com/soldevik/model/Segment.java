/*
 * Plain value holder with a file name, millisecond start and end times, durations, transition
 * settings, bumper and mute flags, a rotation and frame size. toString prints the filename, size,
 * bumper and transition fields, but leaves out the times, mute and rotate.
 */
package com.soldevik.model;

/**
 * Represents single video that will be added to transcoded file
 */
public class Segment {
    public String filename;
    public String transitionType;

    public int startTimeMillis;
    public int endTimeMillis;
    public int totalDuration;
    public int transitionDuration;

    public boolean bumper;
    public boolean mute;
    public int rotate;

    public int videoWidth;
    public int videoHeight;

    @Override
    public String toString() {
        return "filename " + filename + " | width " + videoWidth + " | height " + videoHeight + " | bumper " + bumper + " | transitionType " + transitionType + " | transitionDuration " + transitionDuration;
    }
}
