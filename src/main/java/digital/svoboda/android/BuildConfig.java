package digital.svoboda.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "digital.svoboda.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2026112903;
  public static final String VERSION_NAME = "0.2.20261129.3";
  public static final boolean DIRECT_DISTRIBUTION = true;

  public static final String BUILD_IDENTITY = "svoboda-build-v1|revision=a41b60ec94bc82c9ffd32278aed4ebe768dddd1f|tree=bf8f671982a65aa5e2fd940c3ba1313bb2bb2be6|dirty=false";
  public static final String SOURCE_REVISION = "a41b60ec94bc82c9ffd32278aed4ebe768dddd1f";
  public static final String SOURCE_TREE = "bf8f671982a65aa5e2fd940c3ba1313bb2bb2be6";
  public static final boolean SOURCE_DIRTY = false;
}
