package cn.zenrevik.kwringtone;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
