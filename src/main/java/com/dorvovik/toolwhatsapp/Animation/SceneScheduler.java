/*
 * Declares render requests and delayed scheduling or cancelling of the next frame.
 */
package com.dorvovik.toolwhatsapp.Animation;

import androidx.annotation.Keep;

@Keep
public interface SceneScheduler {
    void requestRender();

    void scheduleNextFrame(long delay);

    void unscheduleNextFrame();
}
