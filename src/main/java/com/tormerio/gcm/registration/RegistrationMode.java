package com.tormerio.gcm.registration;

/**
 * Passed to GcmRegistrar.registerWithMode to choose which push services run.
 */
public enum RegistrationMode {
    // 不确定使用何种push service，此时不进行任何注册，并关闭APlus
    UNKNOWN,

    // 使用GCM：尝试Register到GCM服务，并关闭APlus
    GCM_ONLY,

    // 仅使用APlus
    APLUS_ONLY,

    // 使用GCM或APlus：假如Register到GCM服务则使用，否则使用APlus
    GCM_OR_APLUS,

    // 同时使用GCM和APlus
    GCM_AND_APLUS,

}
