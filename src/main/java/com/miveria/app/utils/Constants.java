/*
 * Shared constants: the base address for requests, the extra key for a list type, and the three
 * music tab positions.
 */
package com.miveria.app.utils;

public class Constants {
    public static final String API_END_POINT = "https://api.vk.com";

    public static final String LIST_TYPE = "list_type";
    public static final int MUSIC_TAB_COUNT = 3;

    public static final int SEARCH_MUSIC_POS = 0;
    public static final int SAVED_MUSIC_POS = 1;
    public static final int MY_MUSIC_POS = 2;

}
