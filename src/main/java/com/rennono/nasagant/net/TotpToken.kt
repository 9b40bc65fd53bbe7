package com.rennono.nasagant.net

/**
 * 验证码 token（TOTP 种子）。
 *
 * - digits：验证码位数
 * - period：刷新周期秒
 * - algorithm：HMAC 算法（默认 SHA1）
 */
data class TotpToken(
    val id: String,
    val issuer: String,
    val label: String,
    val secret: String,
    val digits: Int,
    val period: Int,
    val algorithm: String = "SHA1",
)
