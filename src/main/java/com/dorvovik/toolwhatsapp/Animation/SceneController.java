/*
 * Declares the frame-producing operations a particle scene exposes: starting fresh frames and
 * advancing them.
 */
package com.dorvovik.toolwhatsapp.Animation;

import androidx.annotation.Keep;

@Keep
public interface SceneController {
    void makeFreshFrame();

    void makeFreshFrameWithParticlesOffscreen();

    void nextFrame();
}
