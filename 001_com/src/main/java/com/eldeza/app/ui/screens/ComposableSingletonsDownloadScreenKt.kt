/*
 * Gathers the download screen's reusable composable lambdas into one internal holder. Each field
 * points at a Kotlin object that implements the function type, so every read returns the same
 * instance rather than building a new lambda. Callers read a field and pass it as a content slot,
 * and the field's declared type decides which slots it fits.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * 下载管理页使用的 Compose 单例 lambda。
 */
internal object ComposableSingletonsDownloadScreenKt {
    /**
     * Field numbers do not follow the object suffixes: lambda1 uses object 1, but lambda2 uses
     * object 12 and lambda10 uses object 2. Check the target object before editing a field.
     */
    val lambda1: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt1

    /**
     * A RowScope-receiver lambda can only run inside a RowScope, so it fits only slots typed
     * RowScope.() -> Unit. Moving an entry between the plain and RowScope kinds also needs the
     * object's supertype changed, or the assignment will not compile.
     */
    val lambda2: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt12

    val lambda3: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt23

    val lambda4: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt26

    val lambda5: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt27

    val lambda6: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt28

    val lambda7: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt29

    val lambda8: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt30

    val lambda9: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt31

    val lambda10: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt2

    val lambda11: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt3

    val lambda12: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt4

    val lambda13: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt5

    /**
     * lambda14 through lambda17 hold the 18 dp pause, resume, retry and show-in-folder icons
     * defined in objects 6 to 9.
     */
    val lambda14: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt6

    val lambda15: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt7

    val lambda16: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt8

    val lambda17: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt9

    val lambda18: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt10

    val lambda19: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt11

    val lambda20: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt13

    val lambda21: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt14

    val lambda22: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt15

    val lambda23: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt16

    val lambda24: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt17

    val lambda25: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt18

    val lambda26: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt19

    val lambda27: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt20

    val lambda28: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt21

    val lambda29: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt22

    val lambda30: @Composable () -> Unit = ComposableSingletonsDownloadScreenKt24

    val lambda31: @Composable RowScope.() -> Unit = ComposableSingletonsDownloadScreenKt25
}
