/*
 * Copies values from the ParticlesView styleable attributes of a layout into a SceneConfiguration.
 * getIndex returns positions within that styleable array, so each branch is tied to its
 * attribute's order in that array. The two radius bounds are gathered first and passed together in
 * one call, so any bound that is not given keeps its SceneDefaults value. The TypedArray is
 * recycled in a finally block even if a setter throws.
 */
package com.dorvovik.toolwhatsapp.Animation;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import com.dorvovik.toolwhatsapp.R;

@Keep
public final class SceneConfigurator {

    public void configureSceneFromAttributes( final SceneConfiguration configuration, final Resources resources, final AttributeSet attributeSet) {
        final TypedArray attributes = resources.obtainAttributes(attributeSet, R.styleable.ParticlesView);
        float minimumRadius = SceneDefaults.PARTICLE_MIN_RADIUS;
        float maximumRadius = SceneDefaults.PARTICLE_MAX_RADIUS;
        try {
            // getIndexCount counts only the attributes actually set, so unset ones are never
            // visited and keep whatever the configuration already held.
            for (int attributeCount = attributes.getIndexCount(), i = 0; i < attributeCount; ++i) {
                final int attributeIndex = attributes.getIndex(i);
                if (attributeIndex == 0) {
                    configuration.setDensity(attributes.getInteger(attributeIndex, 60));
                }
                else if (attributeIndex == 1) {
                    configuration.setFrameDelay(attributes.getInteger(attributeIndex, 10));
                }
                else if (attributeIndex == 2) {
                    configuration.setLineColor(attributes.getColor(attributeIndex, -1));
                }
                else if (attributeIndex == 3) {
                    configuration.setLineLength(attributes.getDimension(attributeIndex, SceneDefaults.LINE_LENGTH));
                }
                else if (attributeIndex == 4) {
                    configuration.setLineThickness(attributes.getDimension(attributeIndex, SceneDefaults.LINE_THICKNESS));
                }
                else if (attributeIndex == 5) {
                    configuration.setParticleColor(attributes.getColor(attributeIndex, -1));
                }
                else if (attributeIndex == 6) {
                    maximumRadius = attributes.getDimension(attributeIndex, SceneDefaults.PARTICLE_MAX_RADIUS);
                }
                else if (attributeIndex == 7) {
                    minimumRadius = attributes.getDimension(attributeIndex, SceneDefaults.PARTICLE_MIN_RADIUS);
                }
                else if (attributeIndex == 8) {
                    configuration.setSpeedFactor(attributes.getFloat(attributeIndex, 1.0f));
                }
            }
            // Both bounds arrive in one call. For example, if only the maximum radius is set, the
            // minimum is still PARTICLE_MIN_RADIUS.
            configuration.setParticleRadiusRange(minimumRadius, maximumRadius);
        }
        finally {
            attributes.recycle();
        }
    }
}
