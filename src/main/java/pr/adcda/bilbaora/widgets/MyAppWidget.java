package pr.adcda.bilbaora.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import net.ts.search.engine.R;

import pr.adcda.bilbaora.activities.MainActivity;

/**
 * Implementation of App Widget functionality.
 */
public class MyAppWidget extends AppWidgetProvider {
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this provider
		for(int appWidgetId : appWidgetIds) {
			// Construct the RemoteViews object
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.my_app_widget);
			// The image is reset on every update because RemoteViews replace the widget's whole
			// view state.
			views.setImageViewResource(R.id.appwidget_image, R.mipmap.ic_launcher);
			
			// Set the PendingIntent which fires the MainActivity when clicked
			views.setOnClickPendingIntent(R.id.appwidget_image, PendingIntent.getActivity(context, 938, new Intent(context, MainActivity.class), 0));
			
			// Instruct the widget manager to update the widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}
	
	@Override
	public void onEnabled(Context context) {
	}
	
	@Override
	public void onDisabled(Context context) {
	}
}
