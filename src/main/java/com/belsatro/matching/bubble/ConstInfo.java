/*
 * Holds the shared-preferences file name used by the game's activities.
 */
package com.belsatro.matching.bubble;

public interface ConstInfo {
    public static final String PREFS_NAME = "com.newstudios.matching.jewels";    
}
