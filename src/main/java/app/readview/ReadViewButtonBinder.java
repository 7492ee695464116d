/*
 * Wires a reading-view button so that each click, when an activity is bound, switches it to
 * auto-refresh mode and reloads content; unbind does nothing.
 */
package app.readview;

import android.view.View;

import com.zalratec.activity.readview.BaseReadViewActivity;

public class ReadViewButtonBinder {

	public View view;
	public BaseReadViewActivity activity;

	public ReadViewButtonBinder() {
	}

	public void bind(View txt, BaseReadViewActivity act) {
		view = txt;
		activity = act;

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity != null) {
					activity.enterAutoRefresh();
					activity.loadContent();
				}
			}
		});
	}

	public void unbind() {
	}
}
