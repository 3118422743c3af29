/*
 * Gives each widget list request a new WidgetListFactory built from the application context and
 * the request intent, which carries the widget id.
 */
package com.evsaza.balicandra;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory(this.getApplicationContext(), intent);
    }
}
