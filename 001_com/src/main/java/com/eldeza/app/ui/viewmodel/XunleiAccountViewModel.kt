package com.eldeza.app.ui.viewmodel

/** 短信验证码重发冷却时间（毫秒） */
private const val SMS_RESEND_COOLDOWN_MS = 60_000L
