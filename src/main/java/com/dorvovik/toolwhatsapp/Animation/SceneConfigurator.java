package com.dorvovik.toolwhatsapp.Animation;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import com.dorvovik.toolwhatsapp.R;

@Keep
public final class SceneConfigurator {

    public SceneConfigurator() {
        super();
    }

    public void configureSceneFromAttributes( final SceneConfiguration configure, final Resources resources, final AttributeSet attributeSet) {
        final TypedArray obtainStyledAttributes = resources.obtainAttributes(attributeSet, R.styleable.ParticlesView);
        // The radii are gathered first and applied once as a pair. This holds whatever order the
        // two attributes arrive in, and unset ones fall back to SceneDefaults.
        float minimumRadius = SceneDefaults.PARTICLE_MIN_RADIUS;
        float maximumRadius = SceneDefaults.PARTICLE_MAX_RADIUS;
        try {
            // Only attributes actually set in XML are visited, so the fallback values passed to
            // each getter rarely apply. The numbers are positions within
            // R.styleable.ParticlesView, and reordering that styleable changes which setter each
            // one reaches.
            for (int attributeCount = obtainStyledAttributes.getIndexCount(), i = 0; i < attributeCount; ++i) {
                final int attributeIndex = obtainStyledAttributes.getIndex(i);
                if (attributeIndex == 0) {
                    configure.setDensity(obtainStyledAttributes.getInteger(attributeIndex, 60));
                }
                else if (attributeIndex == 1) {
                    configure.setFrameDelay(obtainStyledAttributes.getInteger(attributeIndex, 10));
                }
                else if (attributeIndex == 2) {
                    configure.setLineColor(obtainStyledAttributes.getColor(attributeIndex, -1));
                }
                else if (attributeIndex == 3) {
                    configure.setLineLength(obtainStyledAttributes.getDimension(attributeIndex, SceneDefaults.LINE_LENGTH));
                }
                else if (attributeIndex == 4) {
                    configure.setLineThickness(obtainStyledAttributes.getDimension(attributeIndex, SceneDefaults.LINE_THICKNESS));
                }
                else if (attributeIndex == 5) {
                    configure.setParticleColor(obtainStyledAttributes.getColor(attributeIndex, -1));
                }
                else if (attributeIndex == 6) {
                    maximumRadius = obtainStyledAttributes.getDimension(attributeIndex, SceneDefaults.PARTICLE_MAX_RADIUS);
                }
                else if (attributeIndex == 7) {
                    minimumRadius = obtainStyledAttributes.getDimension(attributeIndex, SceneDefaults.PARTICLE_MIN_RADIUS);
                }
                else if (attributeIndex == 8) {
                    configure.setSpeedFactor(obtainStyledAttributes.getFloat(attributeIndex, 1.0f));
                }
            }
            configure.setParticleRadiusRange(minimumRadius, maximumRadius);
        }
        finally {
            // Recycling runs in finally so the array is returned even if a setter throws.
            obtainStyledAttributes.recycle();
        }
    }
}
