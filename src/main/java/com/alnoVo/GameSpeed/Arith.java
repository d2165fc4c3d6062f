/*
 * Adds, subtracts and multiplies floats through BigDecimals built from each float's shortest
 * decimal string.
 */
package com.alnoVo.GameSpeed;

import java.math.BigDecimal;

/** Exact decimal arithmetic on the values as written (0.1 + 0.2 is 0.3), through BigDecimal. */
public class Arith {
    public static float add(float a, float b) {
        return decimal(a).add(decimal(b)).floatValue();
    }

    public static float sub(float a, float b) {
        return decimal(a).subtract(decimal(b)).floatValue();
    }

    public static float mul(float a, int b) {
        return decimal(a).multiply(BigDecimal.valueOf(b)).floatValue();
    }

    private static BigDecimal decimal(float value) {
        // Float.toString gives "0.1" for 0.1f, so the sum of 0.1 and 0.2 is exactly 0.3 before
        // floatValue rounds it back to a float.
        return new BigDecimal(Float.toString(value));
    }
}
