/*
 * Binds a label that toggles the reader between portrait and landscape. The label names the
 * orientation a tap will switch to, so portrait shows the horizontal text. bind loads both labels,
 * and refreshText then sets the label and installs the click listener.
 */
package app.readview;

import android.view.View;
import android.widget.TextView;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.shuqi.contq4.R;

public class RotationToggleBinder {
	public TextView textView;
	public String verticalText;
	public String horizontalText;
	public BaseReadViewActivity activity;

	public RotationToggleBinder() {
	}

	public void bind(View txt, BaseReadViewActivity act) {
		textView = (TextView) txt;
		activity = act;

		verticalText = act.getResources().getString(R.string.more_setting_rotaion_vertical);
		horizontalText = act.getResources().getString(R.string.more_setting_rotaion_horizontal);

		refreshText();
	}

	public final void refreshText() {
		if (textView == null)
			return;

		if (ReadSetting.getInstance().isPortrait()) {
			textView.setText(horizontalText);
		} else {
			textView.setText(verticalText);
		}

		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReadSetting setting = ReadSetting.getInstance();
				boolean oldPortrait = setting.isPortrait();
				setting.setPortrait(!oldPortrait);

				// The label follows the old value: leaving portrait now offers the vertical text,
				// matching refreshText's rule.
				if (oldPortrait) {
					textView.setText(verticalText);
				} else {
					textView.setText(horizontalText);
				}

				if (activity != null) {
					activity.applyOrientation();
				}
			}
		});
	}

}
