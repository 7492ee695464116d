/*
 * Drives a reading-view button that fetches plugin 5001 before entering auto-speak. A click checks
 * the device ABI and enters auto-speak if the plugin is intact. Otherwise it either reopens a
 * running download or asks for confirmation with a notice that depends on the network type.
 * DownloadTask turns download callbacks into byte counts in one shared PluginProgress and passes
 * it to updateProgress. updateProgress fills a bottom progress dialog, or closes it on failure or
 * completion. isIdle tells these paths whether a download is under way, and bind must be called
 * before any click.
 */
package app.readview;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.modal.CacheJob;
import com.shuqi.contq4.R;

import app.download.DownloadManager2;
import app.download.PluginManager;
import app.photo.MessageDialog;
import app.common2.AppUtil;
import app.common2.NetworkUtil;

public class PluginDownloadController implements View.OnClickListener {

	
	public class DownloadTask implements DownloadManager2.DownloadListener2 {
		
		/**
		 * taskInfo may be null; start() then leaves started false, so every later callback is
		 * ignored and taskInfo.size is never read.
		 */
		public DownloadTask(int taskId) {
			this.taskId = taskId;
			taskInfo = PluginManager.getInstance().getPluginInfo(taskId);
		}
		
		public void stop() {
			started = false;
		}

		public boolean started = false;

		public PluginManager.PluginProgress progress = new PluginManager.PluginProgress();
		
		public int taskId;
		public PluginManager.PluginInfo taskInfo;
		
		@Override
		public void start() {
			if (taskInfo == null)
				return;
			started = true;
		}

		@Override
		public void onError(int totalTime, int errCode) {
			if (!started)
				return;
			progress.downloadedBytes = -1;
			updateProgress(progress);
		}

		@Override
		public void onProgress(int progressCent) {
			if (!started)
				return;
			// 100% is left to onItemDone, which checks the file is intact before reporting
			// completion. Otherwise the percentage becomes bytes: a size of 2,000,000 at 37 gives
			// 740,000.
			if (progressCent == 100)
				return;
			progress.downloadedBytes = taskInfo.size * progressCent/100;
			progress.totalBytes = taskInfo.size;
			updateProgress(progress);
		}

		@Override
		public void onItemDone(int totalTime, String localPath) {
			if (!started)
				return;
			// Setting downloaded equal to total makes updateProgress take its finished branch; -1
			// makes it take the failure branch.
			if (PluginManager.getInstance().isPluginIntact(taskId)) {
				progress.downloadedBytes = progress.totalBytes = taskInfo.size;
			} else {
				progress.downloadedBytes = -1;
			}
			updateProgress(progress);
		}

		@Override
		public void onFinished(boolean partOfSuccess) {
			
		}
		
	}

	public class DownloadDialog extends Dialog {

		/**
		 * A full-width, undimmed dialog anchored to the bottom. It fills the outer exitView,
		 * progressText and progressBar fields, which stay null until a dialog is built.
		 */
		public DownloadDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.layout_plugin_downloading);
			Window win = getWindow();
			android.view.WindowManager.LayoutParams lp = win.getAttributes();
			lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
			lp.dimAmount = 0f;
			lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			onWindowAttributesChanged(lp);
			win.setBackgroundDrawableResource(R.color.transparent);
			win.setWindowAnimations(R.style.BottomPopupAnimation);
			exitView = findViewById(R.id.text_view_exit);
			progressText = (TextView) findViewById(R.id.text_view_downloading);
			progressBar = (ProgressBar) findViewById(R.id.progress_bar_downloading);
			exitView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (activity == null)
						return;
					cancelDownload();
					dialog.dismiss();
				}
			});
			View view = getWindow().getDecorView();
			if (view != null) {
				view.setPadding(0, 0, 0, 0);
			}
		} 
	}

	public View rootView;
	public BaseReadViewActivity activity;
	public DownloadDialog dialog;
	public View exitView;
	public String tipsText;
	public TextView progressText;
	public ProgressBar progressBar;
	/**
	 * True before this controller starts a download and after one finishes, fails or is cancelled;
	 * false from startDownload on.
	 */
	public boolean isIdle = true;
	public DownloadTask downloadTask = null;
	
	public final void updateProgress(PluginManager.PluginProgress progress) {
		if (progress == null) {
			if (progressText != null) {
				progressText.setText(activity.getString(R.string.more_setting_plugin_download_fail));
			}
			if (progressBar != null) {
				progressBar.setProgress(0);
			}
			return;
		} else {
			// -1 marks a failure. The toast appears only while a download is in progress, and the
			// flag then returns to idle.
			if (progress.downloadedBytes == - 1) {
				if (!isIdle)
					activity.showToast(R.string.more_setting_plugin_download_fail);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				isIdle = true;
				return;
			}
			
			if (progress.downloadedBytes == progress.totalBytes) {
				if (activity != null) {
					activity.showToast(R.string.more_setting_plugin_finish);
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					isIdle = true;
					return;
				}
			} 
			
			if (progressText != null) {
				// The text is tipsText, then the downloaded size, then "/total", with
				// highlightSpan colouring the slash and the total.
				SpannableStringBuilder builder = new SpannableStringBuilder(tipsText);
				builder.append(AppUtil.formatFileSizeCompact(progress.downloadedBytes));
				int start = builder.length();
				builder.append("/");
				builder.append(AppUtil.formatFileSizeCompact(progress.totalBytes));
				int end = builder.length();
				builder.setSpan(highlightSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				progressText.setText(builder);
			}
			
			if (progressBar != null) {
				// Float division keeps the fraction before truncation: 740,000 of 2,000,000 gives
				// 37.0 and a progress of 37.
				float cent = (float) progress.downloadedBytes * 100 / progress.totalBytes;
				int progressInt = (int) cent;
				progressBar.setProgress(progressInt);
			}
		} 
		
	}
	
	public final void ensureDialog() {
		if (dialog != null)
			return;
		dialog = new DownloadDialog(activity);
	}
	
	public ForegroundColorSpan highlightSpan = null;
	

	public void bind(View txt, BaseReadViewActivity act) {
		rootView = txt;
		activity = act;
		
		// tipsText and highlightSpan are set only here, and updateProgress uses both, so bind must
		// come before any download.
		tipsText = activity.getResources().getString(R.string.more_setting_plugin_progress_tips_2);
		rootView.setOnClickListener(this);
		highlightSpan = new ForegroundColorSpan(ContextCompat.getColor(act, R.color.gray));
	}
	
	/**
	 * True when plugin 5001 is intact on disk, which onClick treats as ready to use.
	 */
	public final boolean isDownloading() {
		return PluginManager.getInstance().isPluginIntact(5001);
	}
	
	public final void startDownload() {
		isIdle = false;
		if (downloadTask == null) {
			downloadTask = new DownloadTask(5001);
		}
		isIdle = false;
		// downloadTask is registered as the listener. The progress dialog opens only when an
		// activity is bound.
		PluginManager.getInstance().downloadPlugin(5001, downloadTask);
		if (activity != null) {
			activity.loadContent();
		} else {
			return;
		}
		ensureDialog();
		updateProgress(PluginManager.getInstance().getPluginProgress(5001));
		dialog.show();
	}
	
	/**
	 * isIdle goes true before the cancel, so any failure callback that follows is not toasted.
	 */
	public final void cancelDownload() {
		isIdle = true;
		PluginManager.getInstance().cancelPluginDownload(5001);
	}
	
	public void dismissDialog() {
		if (downloadTask != null) {
			downloadTask.stop();
		}
		if (dialog != null)
			dialog.dismiss();
	}
	
	public final void showConfirmDialog() {
		if (activity == null)
			return;
		CacheJob.NetType netType = NetworkUtil.getNetType();
		if (netType == CacheJob.NetType.NONE) {
			activity.showToast(R.string.auto_speak_notice_net_err);
			return;
		}
		MessageDialog dlg = new MessageDialog(activity);
		dlg.setTitle(activity.getString(R.string.alert_title));
		if (netType == CacheJob.NetType.WIFI) {
			SpannableStringBuilder tmp = new SpannableStringBuilder(activity.getString(R.string.auto_speak_notice_wifi));
			// Characters 27 to 33 of the notice are coloured green on Wi-Fi and red otherwise. The
			// string must be at least 33 characters long, or setSpan throws.
			tmp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.green)), 27, 33, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			dlg.setMessage(tmp);
		} else {
			SpannableStringBuilder tmp = new SpannableStringBuilder(activity.getString(R.string.auto_speak_notice_mob));
			tmp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.red)), 27, 33, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			dlg.setMessage(tmp);
		}
		dlg.setConfirmButtonText(activity.getString(R.string.confirm), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startDownload();
			}
		});
		dlg.setCancelButtonText(activity.getString(R.string.cancel), null);
		dlg.show();
	}

	@Override
	public void onClick(View v) {
		if (!AppUtil.hasAbi("armeabi")) {
			activity.showToast(R.string.cannt_speek_abi_not_support);
			return;
		}
		if (activity != null && isDownloading()) {
			activity.enterAutoSpeak();
			activity.loadContent();
			return;
		}
		// A download already under way is reopened in the dialog instead of asking again.
		if (!isIdle) {
			startDownload();
		} else {
			showConfirmDialog();
		}
	}

}
