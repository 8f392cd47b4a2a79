/*
 * Stand-in for the Nokia UI API's tone player, a device that no registry serves. It keeps the tone
 * data as it is and, having no speaker, prints one line for each play.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;

    /**
     * The type argument is never read, so any format is accepted here, whereas Nokia's Sound
     * rejects unsupported data or type with IllegalArgumentException.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        System.out.println("Sound: " + data.length + " bytes, " + loops + " loop(s)");
    }
}
