package lt.velsanix.android;

public final class BuildConfig {
  public static final Boolean crashlyticsEnabled = true;

  public static final Boolean debug = false;

  public static final Boolean testBuild = debug;

  public static final Integer serverType = 2;

  public static final Boolean verbose = testBuild;
}
