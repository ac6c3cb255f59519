/*
 * Holds air-quality values as strings under a nested city object with AQI and PM2.5 fields.
 */
package com.melsazo.smarttool.gson.weather;

public class AQI {

    public AQICity city;

    public class AQICity {

        public String aqi;

        /**
         * pm 2.5
         * 细颗粒物(pm2.5)指环境空气中空气动力学当量直径小于等于2.5微
         * 单位 : 微克每立方米 ug/m3
         */
        public String pm25;

    }

}
