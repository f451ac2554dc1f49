/*
 * Constant web and mail links for the desktop application. Most of them are built by appending a
 * path to the site root, so changing that one constant moves them all.
 */
package com.brirelio.view;

/** Public web links used by the desktop application. */
public final class AppLinks {
    public static final String WEBSITE = "https://product-site.example";
    public static final String GUIDES = WEBSITE + "/guides/#pro";
    public static final String COMPANY = "https://vendor-company.example";
    public static final String PRIVACY = WEBSITE + "/privacy";
    public static final String CONTACT = "mailto:contact@product-site.example";
    public static final String CHECK_UPDATES = WEBSITE + "/download";
    public static final String PRO = WEBSITE + "/pro";
    public static final String PRO_SUPPORT = WEBSITE + "/pro/support/";
    public static final String UPDATE_MANIFEST_COMMUNITY = WEBSITE + "/releases/community/latest.json";

    /**
     * The private constructor blocks instances of this constants-only holder.
     */
    private AppLinks() {}
}
