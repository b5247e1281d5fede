package ru.renberio.masters.core.ui.design

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import kotlin.math.sqrt
import androidx.compose.animation.core.spring as springSpec

/** Анимации M-кита: Motion.spring() / Motion.bouncy() / Motion.micro() / Motion.soft(). */
object Motion {
    /** Спринг по умолчанию: жёсткость 350, dampingRatio = 32 / (2·√350) ≈ 0.86. */
    fun <T> spring(): SpringSpec<T> = springSpec(dampingRatio = 32f / (sqrt(350f) * 2f), stiffness = 350f)

    /** Bouncy: dampingRatio = 18 / (2·√320), жёсткость 500. */
    fun <T> bouncy(): SpringSpec<T> = springSpec(dampingRatio = 18f / (sqrt(320f) * 2f), stiffness = 500f)

    /** Микровзаимодействия: 180 мс, easing (.22,1,.36,1). */
    fun <T> micro(): TweenSpec<T> = tween(durationMillis = 180, easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f))

    /** Мягкий спринг без отскока. */
    fun <T> soft(): SpringSpec<T> = springSpec(dampingRatio = 1f, stiffness = 400f)
}
