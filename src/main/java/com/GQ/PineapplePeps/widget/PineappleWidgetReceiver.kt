/*
 * Routes the system's app-widget broadcasts to a PineappleWidget instance.
 */
package com.GQ.PineapplePeps.widget

import androidx.glance.appwidget.GlanceAppWidgetReceiver

class PineappleWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Glance uses this instance to render and update each widget.
     */
    override val glanceAppWidget = PineappleWidget()
}
