/*
 * A setter contract that scene code fills from view attributes; @Keep stops shrinking from
 * removing or renaming it.
 */
package com.dorvovik.toolwhatsapp.Animation;

import androidx.annotation.Keep;

@Keep
public interface SceneConfiguration {
    void setDensity(int density);

    void setFrameDelay(int delay);

    void setLineColor(int color);

    void setLineLength(float length);

    void setLineThickness(float thickness);

    void setParticleColor(int color);

    /**
     * Takes the smaller radius first; the test checks the arguments in this order.
     */
    void setParticleRadiusRange(float minRadius, float maxRadius);

    void setSpeedFactor(float speedFactor);
}
