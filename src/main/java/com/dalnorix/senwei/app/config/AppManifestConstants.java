/*
 * Collects content-provider authority strings as constants; each must match the authority a
 * provider declares, character for character, for a query built from it to resolve.
 */
package com.dalnorix.senwei.app.config;

public class AppManifestConstants {
    public static final String PROVIDER_AUTH_USER_INFO = "com.dalnorix.system.provider.userinfo";
    public static final String PROVIDER_AUTH_VIDEO_INFO = "com.dalnorix.hunan.widget.videoinfo";
    public static final String PROVIDER_AUTH_ADVERTISE = "com.dalnorix.provider";
    public static final String PROVIDER_AUTH_MEDIA_LIST = "com.dalnorix.core.domain.CollectListItem";
    public static final String PROVIDER_AUTH_DB = "com.dalnorix.hunan.database";
}
