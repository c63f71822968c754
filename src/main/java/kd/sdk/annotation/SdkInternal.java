package kd.sdk.annotation;

/**
 * Marks a public member that is meant for the platform itself.
 */
public @interface SdkInternal {
}
