/*
 * Holds an immutable set of tracker settings that Builder fills in. The apiKey and baseUrl are
 * required at construction; the other settings start from defaults and can be overridden by
 * chained setters. build() then copies every value into final fields, so later builder changes
 * leave an already built config untouched. Nothing here checks values for null, zero or negative.
 */
package com.fenviren.sdk;

public final class FenvirenEventTrackerConfig {

  static final String DEFAULT_SDK_NAME = "ANDROID_JAVA";
  /**
   * Taken from BuildConfig.SDK_VERSION, so the reported version follows the library build unless
   * sdkVersion overrides it.
   */
  static final String DEFAULT_SDK_VERSION = BuildConfig.SDK_VERSION;

  private final String apiKey;
  private final String baseUrl;
  private final String sdkName;
  private final String sdkVersion;
  private final String initialUserPseudoId;
  private final boolean debugLoggingEnabled;
  private final int writerQueueCapacity;
  private final int writerMaxBatchSize;
  private final int writerMaxBatchBytes;
  private final int maxPayloadBytes;

  private FenvirenEventTrackerConfig(Builder builder) {
    this.apiKey = builder.apiKey;
    this.baseUrl = builder.baseUrl;
    this.sdkName = builder.sdkName;
    this.sdkVersion = builder.sdkVersion;
    this.initialUserPseudoId = builder.initialUserPseudoId;
    this.debugLoggingEnabled = builder.debugLoggingEnabled;
    this.writerQueueCapacity = builder.writerQueueCapacity;
    this.writerMaxBatchSize = builder.writerMaxBatchSize;
    this.writerMaxBatchBytes = builder.writerMaxBatchBytes;
    this.maxPayloadBytes = builder.maxPayloadBytes;
  }

  public String getApiKey() {
    return apiKey;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getSdkName() {
    return sdkName;
  }

  public String getSdkVersion() {
    return sdkVersion;
  }

  public String getInitialUserPseudoId() {
    return initialUserPseudoId;
  }

  public boolean isDebugLoggingEnabled() {
    return debugLoggingEnabled;
  }

  public int getWriterQueueCapacity() {
    return writerQueueCapacity;
  }

  public int getWriterMaxBatchSize() {
    return writerMaxBatchSize;
  }

  public int getWriterMaxBatchBytes() {
    return writerMaxBatchBytes;
  }

  public int getMaxPayloadBytes() {
    return maxPayloadBytes;
  }

  public static final class Builder {
    private final String apiKey;
    private final String baseUrl;
    private String sdkName = DEFAULT_SDK_NAME;
    private String sdkVersion = DEFAULT_SDK_VERSION;
    private String initialUserPseudoId = null;
    private boolean debugLoggingEnabled = false;
    private int writerQueueCapacity = 5000;
    private int writerMaxBatchSize = 480;
    /**
     * 4,915,200 bytes is exactly 4800 KiB; spread over the default 480-event batch, that is 10,240
     * bytes per event.
     */
    private int writerMaxBatchBytes = 4_915_200; // 4.7 MB
    /**
     * 16384 bytes is 16 KiB. 480 payloads of this size would total 7,864,320 bytes, more than the
     * default batch byte limit of 4,915,200.
     */
    private int maxPayloadBytes = 16384;

    public Builder(String apiKey, String baseUrl) {
      this.apiKey = apiKey;
      this.baseUrl = baseUrl;
    }

    public Builder debugLoggingEnabled(boolean v) {
      this.debugLoggingEnabled = v;
      return this;
    }

    public Builder sdkName(String v) {
      this.sdkName = v;
      return this;
    }

    public Builder sdkVersion(String v) {
      this.sdkVersion = v;
      return this;
    }

    public Builder initialUserPseudoId(String v) {
      this.initialUserPseudoId = v;
      return this;
    }

    public Builder writerQueueCapacity(int v) {
      this.writerQueueCapacity = v;
      return this;
    }

    public Builder writerMaxBatchSize(int v) {
      this.writerMaxBatchSize = v;
      return this;
    }

    public Builder writerMaxBatchBytes(int v) {
      this.writerMaxBatchBytes = v;
      return this;
    }

    public Builder maxPayloadBytes(int v) {
      this.maxPayloadBytes = v;
      return this;
    }

    /**
     * Each call makes a new config from the builder's current values, so one builder can produce
     * several configs that differ only in what was set between calls.
     */
    public FenvirenEventTrackerConfig build() {
      return new FenvirenEventTrackerConfig(this);
    }
  }
}
