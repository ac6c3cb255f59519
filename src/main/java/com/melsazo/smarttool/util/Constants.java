/*
 * Holds app-wide string constants: a weather service API key and contact values for a chat link, a
 * homepage and an email.
 */
package com.melsazo.smarttool.util;

public class Constants {
    /**
     * 和风天气 API Key
     */
    public static final String HEFENG_KEY = "Your key here";

    /**
     * 我的QQ
     */
    public static final String CONTACT_MY_QQ = "mqqwpa://im/chat?chat_type=wpa&uin=100000000";
    public static final String MY_HOMEPAGE_ADDRESS = "https://homepage.example";
    public static final String EMAIL_ADDRESS = "contact@mail.example";


}
