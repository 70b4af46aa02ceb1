package com.selbenor.android;

/** Automatic generated BuildConfig; do not modify by hand. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selbenor.android";
  public static final String BUILD_TYPE = "release";
  public static final String BILLING_BASE_URL = "https://auth.billing.example/api/production";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "0.20.36";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String DISTRIBUTION_CHANNEL = "official";
  public static final boolean TEST_EMAIL_AUTH = true;
  public static final boolean PRODUCTION_ACCOUNT_ENABLED = true;
  public static final boolean VIVO_RELEASE = false;
  public static final boolean PRO_TEST_ENABLED = false;
}
