/*
 * Holds six pieces of screen content for an app updates screen, each built once as a composable
 * lambda and kept in a private field so callers can pass the same instance into a slot every time.
 * One is the body of a column showing the installed version and a note on how often updates are
 * checked. The other five each draw a single label inside a row, such as the text of a button.
 * Each lambda follows the same path: it records source information, decides whether to run or
 * skip, optionally brackets its work with trace events, then emits its Text calls. The getters at
 * the end are the only way in, since every field is private.
 */
package com.GQ.PineapplePeps.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnitKt

/**
 * Stateless holder: every field is assigned once at initialization and nothing in this object
 * reassigns it, so each getter returns the same lambda instance on every call.
 */
object `ComposableSingletons$AppUpdatesScreenKt` {
  /**
   * Column content for the installed-version card; the lambda ignores its ColumnScope receiver and
   * lays out its own padded Column node inside whatever column hosts it.
   */
  private var lambda1465197676: Function3<ColumnScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1465197676, false, {
      _: ColumnScope, composer: Composer, changed: Int
  ->
      ComposerKt.sourceInformation(composer, "C71@2831L758:AppUpdatesScreen.kt#xt9z00")

      // Runs the body only when the composer reports it must; otherwise the else branch skips to
      // the group end and the previously emitted UI stays as it was.
      if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        // Tracing is optional: the start event is sent only while a trace is running, and the
        // matching traceEventEnd further down is guarded by the same check.
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(1465197676, changed, -1, "com.GQ.PineapplePeps.ui.screens.ComposableSingletons${'$'}AppUpdatesScreenKt.lambda${'$'}1465197676.<anonymous> (AppUpdatesScreen.kt:71)")
        }

        // Padded column holding the installed-version details, emitted as a layout node
        val modifier = PaddingKt.padding_3ABfNKs(Modifier.Companion, Dp.constructor_impl(16.0f))
        // Five source-information markers are opened here and in the next lines (Column, Layout,
        // ReusableComposeNode, Column content, this screen's content), and the five markerEnd
        // calls after the Text calls must close them in reverse order, or the composer's group
        // bookkeeping gets out of step.
        ComposerKt.sourceInformationMarkerStart(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
        // Top arrangement with Start alignment stacks the children from the top edge and aligns
        // each to the start edge, with no extra space between them besides the Spacers.
        val measurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
        ComposerKt.sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
        // The key hash is captured before the node is started so it can be written onto the node
        // as the position identity of this layout in the composition.
        val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        // Resolves composed modifiers against this composer, so the 16 dp padding is applied as a
        // plain modifier on the node.
        val materialized = ComposedModifierKt.materializeModifier(composer, modifier)
        val factory = ComposeUiNode.Companion.getConstructor()
        ComposerKt.sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")

        // A layout node can only be emitted through an Applier; any other applier ends composition
        // via invalidApplier.
        if (composer.applier !is Applier<*>) {
          ComposablesKt.invalidApplier()
        }

        // The reusable node opened here is closed by endNode below; between them, a new node is
        // created on first insertion and the existing one is reused on recomposition.
        composer.startReusableNode()

        if (composer.inserting) {
          composer.createNode(factory)
        } else {
          composer.useNode()
        }

        // Writes the node's properties in a fixed order: measure policy, composition locals, key
        // hash, the deactivation assertion, then the modifier.
        Updater.constructor_impl(composer).apply {
          Updater.set_impl_2(this, measurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
          Updater.set_impl_2(this, currentCompositionLocalMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals())
          // Unlike the set calls, init only writes when the node has just been created, so the key
          // hash is not rewritten on recomposition.
          Updater.init_impl_2(this, compositeKeyHash, ComposeUiNode.Companion.getSetCompositeKeyHash())
          Updater.reconcile_impl(this, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
          Updater.set_impl_2(this, materialized, ComposeUiNode.Companion.getSetModifier())
        }

        ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
        val columnScope = ColumnScopeInstance.INSTANCE
        ComposerKt.sourceInformationMarkerStart(composer, 1899841451, "C72@2881L64,73@2962L29,74@3008L246,80@3271L29,81@3317L258:AppUpdatesScreen.kt#xt9z00")
        // Three texts separated by 4 dp and 8 dp spacers: a muted 11 sp label, the version in bold
        // 17 sp, and a 12 sp muted explanatory sentence, all stacked by the column above.
        TextKt.Text_Nvy7gAk("Installed version", null, UpdateMuted, null, TextUnitKt.getSp(11), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 24966, 0, 262122)
        SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(4.0f)), composer, 6)
        TextKt.Text_Nvy7gAk("PineapplePeps 4.9.1 (53)", null, UpdateText, null, TextUnitKt.getSp(17), null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 1597824, 0, 262058)
        SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(8.0f)), composer, 6)
        TextKt.Text_Nvy7gAk("PineapplePeps checks about twice a week when connected. You can also check here at any time.", null, UpdateMuted, null, TextUnitKt.getSp(12), null, null, null, 0L, null, null, TextUnitKt.getSp(17), 0, false, 0, 0, null, null, composer, 24966, 48, 260074)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        // Closes the node opened by startReusableNode, after its children were emitted, so the
        // texts become its children.
        composer.endNode()
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        ComposerKt.sourceInformationMarkerEnd(composer)
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
        }
      } else {
        // Skipping keeps the previous Column and its texts without re-executing any of the calls
        // above.
        composer.skipToGroupEnd()
      }
      Unit
    }) as Function3<ColumnScope, Composer, Int, Unit>
  /**
   * Row content with one label for the notification permission; it passes no color or size, so the
   * Text defaults apply.
   */
  private var lambda788091750: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(788091750, false, {
      _: RowScope, composer: Composer, changed: Int
  ->
      ComposerKt.sourceInformation(composer, "C180@7486L34:AppUpdatesScreen.kt#xt9z00")

      // Same run-or-skip rule as the column lambda: an unchanged call skips straight to the group
      // end.
      if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(788091750, changed, -1, "com.GQ.PineapplePeps.ui.screens.ComposableSingletons${'$'}AppUpdatesScreenKt.lambda${'$'}788091750.<anonymous> (AppUpdatesScreen.kt:180)")
        }

        TextKt.Text_Nvy7gAk("Allow update notifications", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 262142)

        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    }) as Function3<RowScope, Composer, Int, Unit>
  /**
   * Bold label in the UpdateAccent color, set apart from the muted "Later" label below.
   */
  private var lambda230160525: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(230160525, false, {
      _: RowScope, composer: Composer, changed: Int
  ->
      ComposerKt.sourceInformation(composer, "C217@8895L71:AppUpdatesScreen.kt#xt9z00")

      if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(230160525, changed, -1, "com.GQ.PineapplePeps.ui.screens.ComposableSingletons${'$'}AppUpdatesScreenKt.lambda${'$'}230160525.<anonymous> (AppUpdatesScreen.kt:217)")
        }

        // Color and weight are passed; the other styling arguments are left empty or zero so the
        // Text defaults apply to them.
        TextKt.Text_Nvy7gAk("View update", null, UpdateAccent, null, 0L, null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 1573254, 0, 262074)

        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    }) as Function3<RowScope, Composer, Int, Unit>
  /**
   * Muted label for putting off the update.
   */
  private var lambda1666092228: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(1666092228, false, {
      _: RowScope, composer: Composer, changed: Int
  ->
      ComposerKt.sourceInformation(composer, "C221@9137L34:AppUpdatesScreen.kt#xt9z00")

      if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(1666092228, changed, -1, "com.GQ.PineapplePeps.ui.screens.ComposableSingletons${'$'}AppUpdatesScreenKt.lambda${'$'}1666092228.<anonymous> (AppUpdatesScreen.kt:221)")
        }

        TextKt.Text_Nvy7gAk("Later", null, UpdateMuted, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 262138)

        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    }) as Function3<RowScope, Composer, Int, Unit>
  /**
   * Bold label with default color, so it takes whatever content color the enclosing row provides.
   */
  private var `lambda-860357761`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-860357761, false, {
      _: RowScope, composer: Composer, changed: Int
  ->
      ComposerKt.sourceInformation(composer, "C268@10799L65:AppUpdatesScreen.kt#xt9z00")

      if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-860357761, changed, -1, "com.GQ.PineapplePeps.ui.screens.ComposableSingletons${'$'}AppUpdatesScreenKt.lambda${'$'}-860357761.<anonymous> (AppUpdatesScreen.kt:268)")
        }

        TextKt.Text_Nvy7gAk("Open official download page", null, 0L, null, 0L, null, FontWeight.Companion.getBold(), null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 1572870, 0, 262078)

        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    }) as Function3<RowScope, Composer, Int, Unit>
  /**
   * Muted label for the reminder choice; same shape as the "Later" lambda apart from the text.
   */
  private var `lambda-1928616750`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(-1928616750, false, {
      _: RowScope, composer: Composer, changed: Int
  ->
      ComposerKt.sourceInformation(composer, "C271@10975L47:AppUpdatesScreen.kt#xt9z00")

      if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-1928616750, changed, -1, "com.GQ.PineapplePeps.ui.screens.ComposableSingletons${'$'}AppUpdatesScreenKt.lambda${'$'}-1928616750.<anonymous> (AppUpdatesScreen.kt:271)")
        }

        TextKt.Text_Nvy7gAk("Remind me tomorrow", null, UpdateMuted, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 262138)

        if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
        }
      } else {
        composer.skipToGroupEnd()
      }
      Unit
    }) as Function3<RowScope, Composer, Int, Unit>

  /**
   * The JVM name puts an underscore in place of the minus sign from the field's negative key,
   * giving a plain method name.
   */
  @JvmName(name = "getLambda\$_1928616750\$app")
  public fun `getLambda-1928616750`(): Function3<RowScope, Composer, Int, Unit> {
    return `lambda-1928616750`
  }

  /**
   * Same renaming as above for the negative-key download-page label.
   */
  @JvmName(name = "getLambda\$_860357761\$app")
  public fun `getLambda-860357761`(): Function3<RowScope, Composer, Int, Unit> {
    return `lambda-860357761`
  }

  /**
   * The only getter with a ColumnScope type; the other five return RowScope content.
   */
  @JvmName(name = "getLambda\$1465197676\$app")
  public fun getLambda1465197676(): Function3<ColumnScope, Composer, Int, Unit> {
    return lambda1465197676
  }

  /**
   * Returns the "Later" label lambda.
   */
  @JvmName(name = "getLambda\$1666092228\$app")
  public fun getLambda1666092228(): Function3<RowScope, Composer, Int, Unit> {
    return lambda1666092228
  }

  /**
   * Returns the "View update" label lambda.
   */
  @JvmName(name = "getLambda\$230160525\$app")
  public fun getLambda230160525(): Function3<RowScope, Composer, Int, Unit> {
    return lambda230160525
  }

  /**
   * Returns the notification-permission label lambda.
   */
  @JvmName(name = "getLambda\$788091750\$app")
  public fun getLambda788091750(): Function3<RowScope, Composer, Int, Unit> {
    return lambda788091750
  }
}
