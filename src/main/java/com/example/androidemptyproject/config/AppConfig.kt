/*
 * Holds compile-time constants shared across the app: package and display name, splash countdown
 * length, agreement and info page addresses, and a contact email.
 */
package com.example.androidemptyproject.config

/**
 * 应用级配置。
 */
object AppConfig {

    /** 应用包名 */
    const val PACKAGE_NAME = "com.chaoli.lifishdiarydaily"

    /** 展示用应用中文名 */
    const val APP_NAME = "潮历渔情管理"

    /** 冷启动开屏倒计时（秒） */
    const val SPLASH_COUNTDOWN_SECONDS = 3

    /** 协议与介绍页 URL */
    const val USER_AGREEMENT_URL = "https://partner.example/agreement/Zyh-8HqfgiQ/user"
    /**
     * The privacy page shares the user agreement's path prefix; only the last path segment
     * differs.
     */
    const val PRIVACY_POLICY_URL = "https://partner.example/agreement/Zyh-8HqfgiQ/privacy"
    const val ABOUT_US_URL = "https://partner.example/about"
    const val BUSINESS_COOPERATION_URL = "https://partner.example/business"

    /** 联系邮箱，未配置时为空串 */
    const val CONTACT_EMAIL = ""
}
