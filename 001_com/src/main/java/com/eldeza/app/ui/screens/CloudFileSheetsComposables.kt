/*
 * Holds composable lambdas as singletons, so each is built once, when CloudFileSheetsComposables
 * is first accessed, and every later use shares that same instance. Each field passes a fixed key,
 * tracked = false and a block object to composableLambdaInstance, then casts the result to the
 * function shape its call site expects. Function2<Composer, Int, Unit> fits a plain composable
 * content slot. Function3<RowScope, Composer, Int, Unit> adds a RowScope receiver, as content laid
 * out in a row takes. In both shapes the Int is the changed-flags bitmask that the Compose runtime
 * passes through every composable call.
 */
package com.eldeza.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Fields are declared in text order of their names (lambda_1, lambda_10, lambda_11 … lambda_19,
 * lambda_2, lambda_20 …). Each one wraps the block that is next in declaration order, so the field
 * number and the block number usually differ: lambda_10 wraps CloudFileSheetsLambda2, and lambda_2
 * wraps CloudFileSheetsLambda12.
 */
internal object CloudFileSheetsComposables {
    /**
     * composableLambdaInstance returns a ComposableLambda, which implements several function
     * arities, and the cast picks the two-argument one. The key is the group key the runtime
     * records for this lambda, and all 23 keys in this object differ from one another.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */80338280,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda1
    ) as Function2<Composer, Int, Unit>

    /**
     * The first of the row-scoped fields: callers invoke it with a RowScope receiver as well as
     * the Composer and changed flags.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-844545434,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda2
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */1702772331,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda3
    ) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-1945962288,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda4
    ) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */983386166,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda5
    ) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */884248327,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda6
    ) as Function2<Composer, Int, Unit>

    /**
     * lambda_15, lambda_16, lambda_21, lambda_22, lambda_5, lambda_6, lambda_7, lambda_9 and
     * lambda_10 are the row-scoped fields; all others take no receiver.
     */
    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        /* key = */529514357,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda7
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-1835222090,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda8
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-224883453,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda9
    ) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-1068133908,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda10
    ) as Function2<Composer, Int, Unit>

    internal val lambda_19: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-1249221725,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda11
    ) as Function2<Composer, Int, Unit>

    /**
     * Sits between lambda_19 and lambda_20 because declarations follow text order, which is why it
     * wraps CloudFileSheetsLambda12 rather than CloudFileSheetsLambda2.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-1238416751,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda12
    ) as Function2<Composer, Int, Unit>

    internal val lambda_20: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-119873398,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda13
    ) as Function2<Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        /* key = */1580765748,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda14
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-783075914,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda15
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_23: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-1949099269,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda16
    ) as Function2<Composer, Int, Unit>

    /**
     * Again follows text order: lambda_3 comes after lambda_23 and wraps CloudFileSheetsLambda17.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-588356982,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda17
    ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */1549923582,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda18
    ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        /* key = */1815352788,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda19
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        /* key = */966787964,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda20
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        /* key = */702140474,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda21
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(
        /* key = */-1084845163,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda22
    ) as Function2<Composer, Int, Unit>

    /**
     * The last field declared, lambda_9, wraps CloudFileSheetsLambda23, the highest-numbered
     * block.
     */
    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        /* key = */877457252,
        /* tracked = */false,
        /* block = */CloudFileSheetsLambda23
    ) as Function3<RowScope, Composer, Int, Unit>
}
