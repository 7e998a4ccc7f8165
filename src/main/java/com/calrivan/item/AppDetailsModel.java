/*
 * Holds the app's descriptive strings as fixed values. The constructor passes each argument
 * through orEmpty, and the getters only read fields, with no setters, so no getter ever returns
 * null.
 */
package com.calrivan.item;

/**
 * The ten app_details strings. A null value is kept as "", because the about screen calls trim()
 * on each of them.
 */
public class AppDetailsModel {

    private String appName;
    private String appLogo;
    private String appDescription;
    private String appVersion;
    private String appAuthor;
    private String appContact;
    private String appEmail;
    private String appWebsite;
    private String appPrivacyPolicy;
    private String appDevelopedBy;

    public AppDetailsModel(String appName, String appLogo, String appDescription, String appVersion, String appAuthor,
                           String appContact, String appEmail, String appWebsite, String appPrivacyPolicy, String appDevelopedBy) {
        // Every field goes through orEmpty; a field added here must too, or a getter could return
        // null.
        this.appName = orEmpty(appName);
        this.appLogo = orEmpty(appLogo);
        this.appDescription = orEmpty(appDescription);
        this.appVersion = orEmpty(appVersion);
        this.appAuthor = orEmpty(appAuthor);
        this.appContact = orEmpty(appContact);
        this.appEmail = orEmpty(appEmail);
        this.appWebsite = orEmpty(appWebsite);
        this.appPrivacyPolicy = orEmpty(appPrivacyPolicy);
        this.appDevelopedBy = orEmpty(appDevelopedBy);
    }

    /**
     * Maps null to the empty string and returns any other value unchanged.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public String getAppDescription() {
        return appDescription;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppCompany() {
        return appAuthor;
    }

    public String getAppContact() {
        return appContact;
    }

    public String getAppEmail() {
        return appEmail;
    }

    public String getAppWebsite() {
        return appWebsite;
    }

    /**
     * getAppPrivacyUrl and getPrivacyPolicy both return the value passed as appPrivacyPolicy.
     */
    public String getAppPrivacyUrl() {
        return appPrivacyPolicy;
    }

    public String getPrivacyPolicy() {
        return appPrivacyPolicy;
    }

    public String getAppTermsUrl() {
        return appDevelopedBy;
    }
}
