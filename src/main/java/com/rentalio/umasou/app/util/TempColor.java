/*
 * Keeps a temperature in hundreds of kelvin and computes each RGB channel from it when asked.
 * Until setColorTemp is called, the getters use the default of 6600 K.
 */
package com.rentalio.umasou.app.util;

/**
 * The colour of black-body light at a temperature in kelvin (1000..40000), as 0..255 channels,
 * after Tanner Helland's fit: 6600 K is white, lower is warmer, higher is bluer.
 */
public class TempColor {

    private double temp = 66;

    public void setColorTemp(int kelvin) {
        // Clamped first, so 500 K acts as 1000 K and 50000 K as 40000 K; 2700 K is stored as 27.0.
        temp = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
    }

    public int getRedFromKelvin() {
        if (temp <= 66) {
            return 255;
        }
        return clamp(329.698727446 * Math.pow(temp - 60, -0.1332047592));
    }

    public int getGreenFromKelvin() {
        if (temp <= 66) {
            return clamp(99.4708025861 * Math.log(temp) - 161.1195681661);
        }
        return clamp(288.1221695283 * Math.pow(temp - 60, -0.0755148492));
    }

    public int getBlueFromKelvin() {
        if (temp >= 66) {
            return 255;
        }
        if (temp <= 19) {
            return 0;
        }
        // E.g. at 2700 K: 138.52 × ln 17 − 305.04 ≈ 87.4, and the cast in clamp truncates it to
        // 87.
        return clamp(138.5177312231 * Math.log(temp - 10) - 305.0447927307);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
