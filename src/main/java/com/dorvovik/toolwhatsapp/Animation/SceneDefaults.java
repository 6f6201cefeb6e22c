/*
 * Fallback particle radii and line sizes for the scene, held as constants; the private constructor
 * means the class is never instantiated.
 */
package com.dorvovik.toolwhatsapp.Animation;

import androidx.annotation.Keep;

@Keep
public final class SceneDefaults {
    public static final float PARTICLE_MIN_RADIUS = 2f;
    public static final float PARTICLE_MAX_RADIUS = 6f;
    public static final float LINE_LENGTH = 120f;
    public static final float LINE_THICKNESS = 1f;

    private SceneDefaults() {
    }
}
