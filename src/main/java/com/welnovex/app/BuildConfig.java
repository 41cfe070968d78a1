package com.welnovex.app;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
