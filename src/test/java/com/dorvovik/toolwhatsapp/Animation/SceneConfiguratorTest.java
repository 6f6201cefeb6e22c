/*
 * Runs SceneConfigurator against a recording proxy of SceneConfiguration and checks which setters
 * were called and with what arguments. configure builds the proxy, applies an attribute set built
 * with Robolectric, and returns the recorded calls by method name. One test sets every attribute;
 * the other leaves the radii out.
 */
package com.dorvovik.toolwhatsapp.Animation;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;

import com.dorvovik.toolwhatsapp.R;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ParticlesView attributes reach the caller's configuration. */
@RunWith(RobolectricTestRunner.class)
public class SceneConfiguratorTest {

    /**
     * Records each call's arguments under the method's name; a second call to the same setter
     * overwrites the first.
     */
    private static Map<String, List<Object>> configure(AttributeSet attributes) {
        Map<String, List<Object>> calls = new HashMap<>();
        SceneConfiguration configuration = (SceneConfiguration) Proxy.newProxyInstance(
                SceneConfiguration.class.getClassLoader(), new Class<?>[]{SceneConfiguration.class},
                (proxy, method, args) -> calls.put(method.getName(), Arrays.asList(args)));
        // Uses the application's resources so that dimension and colour attributes are resolved as
        // they would be on a device.
        new SceneConfigurator().configureSceneFromAttributes(configuration, RuntimeEnvironment.getApplication().getResources(), attributes);
        return calls;
    }

    @Test
    public void everyAttributeReachesItsSetter() {
        // Dimensions are given in px, so the resolved value equals the written number whatever the
        // screen density.
        Map<String, List<Object>> calls = configure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.density, "30")
                .addAttribute(R.attr.frameDelay, "16")
                .addAttribute(R.attr.lineColor, "#ff0000")
                .addAttribute(R.attr.lineLength, "50px")
                .addAttribute(R.attr.lineThickness, "2px")
                .addAttribute(R.attr.particleColor, "#00ff00")
                .addAttribute(R.attr.particleRadiusMax, "9px")
                .addAttribute(R.attr.particleRadiusMin, "3px")
                .addAttribute(R.attr.speedFactor, "1.5")
                .build());
        assertEquals(Arrays.asList(30), calls.get("setDensity"));
        assertEquals(Arrays.asList(16), calls.get("setFrameDelay"));
        // "#ff0000" has no alpha part, so it resolves to the opaque colour 0xffff0000.
        assertEquals(Arrays.asList(0xffff0000), calls.get("setLineColor"));
        assertEquals(Arrays.asList(50f), calls.get("setLineLength"));
        assertEquals(Arrays.asList(2f), calls.get("setLineThickness"));
        assertEquals(Arrays.asList(0xff00ff00), calls.get("setParticleColor"));
        // The maximum radius is listed before the minimum, yet the setter receives the minimum
        // first.
        assertEquals(Arrays.asList(3f, 9f), calls.get("setParticleRadiusRange"));
        assertEquals(Arrays.asList(1.5f), calls.get("setSpeedFactor"));
    }

    @Test
    public void radiiLeftOutTakeTheDefaults() {
        // Only the density attribute is set here.
        Map<String, List<Object>> calls = configure(Robolectric.buildAttributeSet().addAttribute(R.attr.density, "30").build());
        assertEquals(Arrays.asList(SceneDefaults.PARTICLE_MIN_RADIUS, SceneDefaults.PARTICLE_MAX_RADIUS), calls.get("setParticleRadiusRange"));
        // Exactly two setters run: setDensity and setParticleRadiusRange. Setters whose attributes
        // are absent are not called.
        assertEquals(2, calls.size());
    }
}
