package co.velverel.app;

public final class BuildConfig {
  public static final String SUPABASE_URL = "${supabase.url}";
  public static final String SUPABASE_PUBLISHABLE_KEY = "${supabase.publishableKey}";
  public static final boolean CUSTOMER_AUTH_ENABLED = true;
  public static final boolean FCM_PUSH_ENABLED = true;
  public static final boolean PICKUP_RECOVERY_ENABLED = true;
  public static final boolean ALLOW_LOCAL_HTTP = ${allowLocalHttp};
  public static final int VERSION_CODE = 43;
  public static final String VERSION_NAME = "1.0.28";
  public static final String APPLICATION_ID = "co.velverel.app";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
