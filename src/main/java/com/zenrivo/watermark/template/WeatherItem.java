/*
 * A plain holder for a weather display's id, spacing, text, color and temperature type.
 */
package com.zenrivo.watermark.template;

/**
 * 天气类型
 */

public class WeatherItem {

    public int weatherId;
    public float space;
    public String tmp;
    public String color;

    /**
     * The values allowed for tmpType.
     */
    public class TemperatureType {
        public static final int KTMPTYPE_C = 0;
        public static final int KTMPTYPE_K = 1;
        public static final int KTMPTYPE_F = 2;
    }

    /**
     * New items start with KTMPTYPE_C until setTmpType changes it.
     */
    public int tmpType = TemperatureType.KTMPTYPE_C;

    public String getColor() {
        return color;
    }

    public float getSpace() {
        return space;
    }

    public int getTmpType() {
        return tmpType;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setSpace(float space) {
        this.space = space;
    }

    public void setTmpType(int tmpType) {
        this.tmpType = tmpType;
    }
}
