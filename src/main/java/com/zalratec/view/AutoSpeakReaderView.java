/*
 * Reads the current chapter aloud through the bound TtsServer one paragraph at a time. It
 * highlights the spoken lines on an off-screen bitmap and turns pages as speech progress arrives.
 * The constructor takes over chapter and page from another ReaderView and binds the service. Once
 * connected, speak asks SpeakRange.nextRect for the next paragraph and sends its text with a fresh
 * job id, and onSpeakFinished calls speak again unless isPaused is set. Dragging a mark line
 * pauses speech and, on release, restarts from the line under the finger, while a short tap opens
 * the menu. Phone call states pause and resume speech, and destory unregisters the receiver and
 * listener, releases the service and unbinds it.
 */
package com.zalratec.view;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.setting.ReadSetting;
import com.zalratec.tts.TtsServer;
import com.zalratec.utils.ChapterPageFactory;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.util.HighlightPageRenderer;
import app.util.PageRenderer;
import app.util.ScreenUtils;
import app.common2.AppUtil;
import app.log.LogHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class AutoSpeakReaderView extends View implements ReaderView {
	private static final String TAG = AutoSpeakReaderView.class.getName();
	
	private BaseReadViewActivity.PageChangeListener pageChangedListener;
	private BaseReadViewActivity.OnMenuRequestListener menuRequestListener;

	private int screenWidth;
	private int screenHeight;
	
	private ChapterPageFactory.ChapterLayout curChapter = null;
	private SpeakRange speakRange;
	/**
	 * Chapter text offset where the current spoken range begins; turnToPage adds the halved
	 * progress value to it to locate the line being read.
	 */
	private int speakStartOffset = 0;
	private int curPageIdx = 0;
	private int totalChapterNum;

	private HighlightPageRenderer drawHelper = null;
	private ChapterPageFactory pageFactory;
	private TouchHandler touchHandler;

	private BitmapBuffer bitmapBuffer;
	/**
	 * isPaused stops onSpeakFinished from chaining the next paragraph; isSpeaking is set only
	 * after the service accepts a request and makes speak return early until the matching done
	 * callback clears it.
	 */
	private boolean isPaused = false;
	private boolean isSpeaking = false;
	private ReaderView.PageController pageController;

	/**
	 * Holds two full-display RGB_565 bitmaps; page drawing and onDraw both go through
	 * getNextBuffer, so whatever was last drawn into that bitmap is what appears on screen.
	 */
	private class BitmapBuffer {

		private Bitmap[] buffers = new Bitmap[2];
		private int bufferIndex = 0;

		BitmapBuffer() {
			for (int i=0; i < 2; i++) {
				buffers[i] = Bitmap.createBitmap(screenWidth, screenHeight, 
						Bitmap.Config.RGB_565);
			}
		}

		void recycleBuffers() {
			if (buffers == null) return; 
			for (int i=0; i < 2; i++) {
				buffers[i].recycle();
				buffers[i] = null;
			}
		}

		Bitmap getNextBuffer() {
			// With bufferIndex at 0 this returns buffers[1].
			return buffers[(bufferIndex + 1) % 2];
		}
	}

	private Drawable markDrawable = null;
	private int markHeight = 0;
	/**
	 * Y position of the drag mark line; onDragEnd sets it to 0, which onDraw's range check treats
	 * as hidden.
	 */
	private int scrollY = 0;

	/**
	 * initView must run first because goToPage draws through bitmapBuffer and drawHelper. The
	 * speak inside goToPage returns at once while ttsServer is still null, so the first utterance
	 * starts from onServiceConnected.
	 */
	public AutoSpeakReaderView(Context context, ReaderView readerView) {
		super(context);
		
		initView();

		setChapter(readerView.getCurChapter(), readerView.getTotalChapterNum());
		goToPage(readerView.getCurPageIdx(), EventType.JUMP_PAGE);
		// The previous view is destroyed only after its chapter, chapter count and page index have
		// been copied.
		readerView.destory();

	    Intent intent = new Intent(getContext(), TtsServer.class);
	    getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void destory() {
		// Setting isPaused first keeps a done callback that arrives during teardown from starting
		// another paragraph.
		isPaused = true;
	    bitmapBuffer.recycleBuffers();
	    getContext().unregisterReceiver(batteryReceiver);
	    
	    ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE))
	            .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	    
	    if ( ttsServer != null ) {
	    	ttsServer.release();
	    }
	    
	    // unbindService throws when the connection is not bound; the error is only logged so the
	    // rest of teardown is unaffected.
	    if (serviceConnection != null) {
		    try {
	    	    getContext().unbindService(serviceConnection);
		    } catch (Throwable e) {
		    	LogHelper.error(TAG, e.getMessage());
		    }
	    }
	}

	@Override
	public ChapterPageFactory.ChapterLayout getCurChapter() {
		return curChapter;
	}

	@Override
	public int getCurPageIdx() {
		return curPageIdx;
	}

	@Override
	public PageRenderer getDrawHelper() {
		return drawHelper;
	}

	@Override
	public int getTotalChapterNum() {
		return totalChapterNum;
	}

	@Override
	public int getTotalPageNum() {
		// Needs a chapter to have been set, since curChapter is dereferenced directly.
		return curChapter.getPageCount();
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
	}
	
	/**
	 * When speaker or speed changed, the new values are pushed to the service and the current
	 * paragraph is queued again; otherwise this only lifts the pause.
	 */
	public void onSettingsChanged() {
        if(applySettings()){
        	pauseSpeak();
			if(ttsServer != null){
				ttsServer.setSpeaker(themeIndex);
			    ttsServer.setSpeed(pageStyle);
			}
            // Zeroing the end fields makes the next nextRect treat the range as fresh, rebuilding
            // it from the current lineIdx and charStart instead of moving past the paragraph.
            speakRange.clearEnd();
			resumeTts();
		    speak();
		}else{
			resumeTts();
		}
	}
	
	private synchronized void speak() {
		LogHelper.debug(TAG, "speak");
		if (isSpeaking || ttsServer == null || curChapter == null) 
			return;
		if (speakRange == null) {
			speakRange = new SpeakRange();
		} 
		// A false result means an index in the range ran past the chapter's pages, lines or text,
		// so the view moves to another page instead of speaking.
		if (!speakRange.nextRect()) {
			advancePage();
			return;
		} 
		// Sends the chapter text from charStart up to endCharOffset (exclusive); incrementAndGet
		// gives each request a new id, so callbacks carrying an older id are ignored.
		if (ttsServer.speak(jobIdCounter.incrementAndGet(), 
				curChapter.text.subSequence(speakRange.charStart, 
						speakRange.endCharOffset).toString())) 
		{
			isSpeaking = true;
		}
	}
	
	public void resumeTts() {
		isPaused = false;
		if (ttsServer != null) {
			ttsServer.resume();
		}
	}

	public void pauseSpeak() {
		isPaused = true;
		if (ttsServer != null) {
			ttsServer.pause();
		}
	}

	/**
	 * Uses stop rather than pause, unlike pauseSpeak.
	 */
	public void pauseOnCall() {
		isPaused = true;
		if (ttsServer != null) {
			ttsServer.stop();
		}
	}
	
	@TargetApi(26)
	public void startForegroundNotice() {
		if (ttsServer != null) {
			if (DeviceInfo.sdkVersion() >= 26) {
				String NOTIFICATION_CHANNEL_ID = getContext().getPackageName()+".app_service";
				Notification.Builder builder = new Notification.Builder(getContext(), NOTIFICATION_CHANNEL_ID)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(getContext().getString(R.string.app_name));
				Notification notification = builder.build();
				// On API 26 and later the notification uses the channel id derived from the package
				// name, which the application creates, and needs a small icon.
				ttsServer.startForeground(-123, notification);
			} else {
				ttsServer.startForeground(-123, new Notification());
			}
		}
	}

	public void stopForegroundNotice() {
		if (ttsServer != null) {
			ttsServer.stopForeground(true);
		}
	}

	private TtsServer ttsServer;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Done and progress callbacks are routed to onSpeakFinished and turnToPage; speed and
			// speaker are set before the first speak so it uses the stored settings.
			ttsServer = ((TtsServer.LocalBinder) service).getService();
			ttsServer.setSpeakListener(new TtsServer.SpeakListener() {
				
				@Override
				public void onSpeakDone(int jobId) {
					onSpeakFinished(jobId);
				}
				
				@Override
				public void onSpeakProgress(int jobId, int rangeStart) {
					turnToPage(jobId, rangeStart);
				}
			});
			ttsServer.setSpeed(pageStyle);
			ttsServer.setSpeaker(themeIndex);
			
			// Clearing isPaused here lets onSpeakFinished keep chaining paragraphs once speech
			// starts.
			resumeTts();

			speak();
		}
	};
	
	BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					if (drawHelper != null) {
						// EXTRA_LEVEL falls back to -1 when the intent carries no level.
						int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						drawHelper.setBatteryLevel(level);
						return;						
					}
				}
			}
		}
	};
	
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
		    switch (state) {
		      // Returning to idle while isPaused is set calls onSettingsChanged, which always
		      // resumes, so a pause set by dragging or by pauseSpeak is lifted too.
		      case TelephonyManager.CALL_STATE_IDLE:
		        if (isPaused) {
		        	onSettingsChanged();
		        }
		        break;

		      default:
		        if (!isPaused) {
		        	pauseOnCall();
		        }
		    }
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	
	/**
	 * The first request therefore gets id 2.
	 */
	private final AtomicInteger jobIdCounter = new AtomicInteger(1);

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (curChapter == null) return;
		Bitmap bm = bitmapBuffer.getNextBuffer();
		canvas.drawBitmap(bm, 0.0f, 0.0f, pageFactory.getTextPaint());
		// The mark line is drawn only strictly between the renderer's top offset and the bottom
		// inset, so a scrollY of 0 hides it.
		if (scrollY > statusBarHeight && scrollY < (screenHeight -bottomInset)) {
			markDrawable.setBounds(0, scrollY, screenWidth, scrollY + markHeight);
			markDrawable.draw(canvas);
		}
	}

	private int bottomInset;
	private int statusBarHeight;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (curChapter == null) return false;
		if (touchHandler != null)
			touchHandler.onTouch(event);
		return true;
	}

	/**
	 * Matches a progress callback to a chapter line and flips to that line's page. For example,
	 * with speakStartOffset 100 and rangeStart 40 the offset is 120; if the start line ends at 110
	 * and the next at 150, the loop stops on the next line.
	 */
	private void turnToPage(int jobId, int rangeStart) {
		if (curChapter == null 
				|| curChapter.lines == null 
				|| curChapter.lines.length == 0) {
			return;
		}
		// Only the live request counts; progress from an earlier job id or after speaking ended is
		// dropped.
		if (speakRange != null 
				&& isSpeaking
				&& jobId == jobIdCounter.get()) 
		{
			SpeakRange speakRangeCopy = new SpeakRange(speakRange);
			int offset = rangeStart / 2 + speakStartOffset;
			int i = speakRangeCopy.lineIdx;
			while (i < curChapter.lines.length - 1) {
				if (offset >= curChapter.lines[i].endOffset)
					i++;
				else 
					break;
			}
			// Keeps the found line inside the paragraph being spoken when an end line has been
			// set.
			if (speakRangeCopy.endLineIdx >= speakRangeCopy.lineIdx 
					&& i > speakRangeCopy.endLineIdx)
				i = speakRangeCopy.endLineIdx;
			
			int targetPageIdx = curChapter.lines[i].page.pageIndex;
			// Equal pages need no turn; the event type only follows the direction of movement.
			if (targetPageIdx > curPageIdx) {
				goToPage(targetPageIdx, EventType.NEXT_PAGE);
			} else if (targetPageIdx < curPageIdx) {
				goToPage(targetPageIdx, EventType.PRE_PAGE);
			}
		}
	}
	
	private int themeIndex;
	private int pageStyle;

	private class TouchHandler
	{
		private int downX;
		private int downY;
		private int lastY;
		private int touchSlopSquared;
		private boolean isDragging;

		TouchHandler() {
			ViewConfiguration configuration = ViewConfiguration.get(getContext());
			int touchSlop = configuration.getScaledTouchSlop();
			// The squared slop lets the tap test compare squared distance without a square root.
			touchSlopSquared = touchSlop * touchSlop;
		}

		void onDragStart(int x, int y) {
			lastY = y;
			scrollY = y;
			// Speech pauses as soon as a drag starts so the user can pick a new line.
			pauseSpeak();
		}

		void onDragEnd(int x, int y) {
			scrollY = 0;
			if (speakRange != null) {
				// The line under the release point becomes the new start; setLine clears the end
				// fields so the next nextRect begins a fresh paragraph there.
				int lineIdx = drawHelper.findIndex(y);
				speakRange.setLine(lineIdx);
			} 
			resumeTts();
			speak();
		}

		void scrollDrag(int x, int y) {
			if (y - lastY == 0) return;
			lastY = y;
			scrollY = y;
			postInvalidate();
		}

		void onMenuTap(MotionEvent event) {
			if (menuRequestListener != null) {
				menuRequestListener.onMenuRequest(BaseReadViewActivity.OnMenuRequestListener.MenuPannelType.AUTO_SPEEK);
			}
		}
		
		boolean onTouch(MotionEvent event) {
			int action = event.getActionMasked();
			int x = (int)event.getX();
			int y = (int)event.getY();
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					downX = x;
					downY = y;
					break;
				case MotionEvent.ACTION_MOVE:
				{
					ViewConfiguration configuration = ViewConfiguration.get(getContext());
					int touchSlop = configuration.getScaledTouchSlop();
					// Moving past touchSlop on either axis starts a drag from the down point; for
					// example, with slop 8, a move of (10, 0) starts it.
					if (!isDragging && (Math.abs(downX - x) > touchSlop | Math.abs(downY - y) > touchSlop)) {
						onDragStart(downX, downY);
						isDragging = true;
					} else if (isDragging) {
						scrollDrag(x, y);
					}
				}
				break;

				case MotionEvent.ACTION_UP:
					if (isDragging) {
						onDragEnd(x, y);
					} else if (!isDragging) {
						// is not moving
						if ((x - downX) * (x - downX) + (y - downY) * (y - downY) < touchSlopSquared) {
							onMenuTap(event);
						}
					}
					isDragging = false;
					break;
			}
			return true;
		}
	}

	/**
	 * Tracks the paragraph being spoken as a start line and offset plus an end line and offset;
	 * charEnd holds the page index of the end line, not a text offset.
	 */
	private class SpeakRange {

	    private int pageIdx;
	    private int lineIdx;
	    private int charStart;
	    private int charEnd;
	    private int endLineIdx;
	    private int endCharOffset;
	    
	    /**
	     * Starts at the first line of the current page with all end fields zero, meaning no
	     * paragraph has been measured yet.
	     */
	    SpeakRange(){
	    	resetState();
	    	pageIdx = curPageIdx;
	    	lineIdx = curChapter.getPage(pageIdx).startLine;
	    	charStart = curChapter.lines[lineIdx].startOffset;
	    	
	    }

	    /**
	     * Snapshot used by turnToPage to read the range fields.
	     */
	    SpeakRange(SpeakRange range) {
	    	pageIdx = range.pageIdx;
	    	lineIdx = range.lineIdx;
	    	charStart = range.charStart;
	    	charEnd = range.charEnd;
	    	endLineIdx = range.endLineIdx;
	    	endCharOffset = range.endCharOffset;
	    }

		/**
		 * An index past the last line is clamped, e.g. 130 with 120 lines becomes 119; the page
		 * index comes from that line.
		 */
		void setLine(int lineIdx) {
			if (curChapter == null || curChapter.lines == null)
				return;
	
	    	resetState();
	    	
	    	if (lineIdx >= curChapter.lines.length)
	    		lineIdx = curChapter.lines.length - 1;
	    	this.lineIdx = lineIdx;
	    	ChapterPageFactory.TextLine line = curChapter.lines[lineIdx];
	    	pageIdx = line.page.pageIndex;
	    	charStart = line.startOffset;
		}

		void clearEnd() {
			if (curChapter == null || curChapter.lines == null)
				return;
	    	charEnd = 0;
	    	endLineIdx = 0;
	    	endCharOffset = 0;
		}

	    private void resetState() {
	    	pageIdx = 0;
	    	lineIdx = 0;
	    	charStart = 0;
	    	charEnd = 0;
	    	endLineIdx = 0;
	    	endCharOffset = 0;
	    }
	    
		/**
		 * Returns true with the next paragraph measured and drawn, or false if any stored index is
		 * out of range; true is also returned without action when there is no chapter.
		 */
		boolean nextRect() {
			LogHelper.debug(TAG, "next rect");
			if (curChapter == null || curChapter.lines == null) { 
				return true;
			}
			int pageCount = curChapter.getPageCount();
			int lineCount = curChapter.lines.length;
			int textLength = curChapter.text.length();
			// charEnd is a page index, so it is checked against pageCount.
			if (pageIdx >= pageCount || lineIdx >= lineCount 
					|| charStart >= textLength || charEnd >= pageCount
					|| endLineIdx >= lineCount || endCharOffset >= textLength) 
			{
				return false;
			}
			
			if (charEnd < 0 || endLineIdx < 0 
					|| endCharOffset < 0) {
				resetState();
			} 
			// A non-zero end marks a finished paragraph, so the new one starts on the line after
			// it, skipping title underline lines; all-zero end fields reuse the current start as
			// is.
			if (endLineIdx != 0 || endCharOffset != 0) {
				ChapterPageFactory.TextLine line = curChapter.lines[endLineIdx];
				if (endCharOffset >= line.endOffset) 
					lineIdx = endLineIdx + 1;
				else
					lineIdx = endLineIdx;
				if (lineIdx >= lineCount) {
					return false;
				} 
				while (lineIdx < lineCount && 
						curChapter.lines[lineIdx].type == ChapterPageFactory.LineType.TITLE_UNDER_LINE 
						) {
					lineIdx++;
				}
				// The new start offset is where the previous end line finished, not the start of
				// the new line.
				charStart = line.endOffset;
				pageIdx = curChapter.lines[lineIdx].page.pageIndex;
			} 
			
			speakStartOffset = charStart;
			
			endLineIdx = lineIdx;
			while (endLineIdx < lineCount && 
					curChapter.lines[endLineIdx].type != ChapterPageFactory.LineType.PARAGRAPH_END
					&& curChapter.lines[endLineIdx].type != ChapterPageFactory.LineType.TITLE_UNDER_LINE) {
				endLineIdx++;
			}
			if (endLineIdx >= lineCount)
				endLineIdx = lineCount - 1;
			endCharOffset = curChapter.lines[endLineIdx].endOffset;
			charEnd = curChapter.lines[endLineIdx].page.pageIndex;
			// Redraws the start line's page with lines lineIdx to endLineIdx highlighted.
			drawPageAt(bitmapBuffer.getNextBuffer(), curChapter.getPage(pageIdx), 
					lineIdx, endLineIdx);
			postInvalidate();

			return true;
	    }
	}
	
	/**
	 * Resolves the theme's mark-line drawable, sizes the bitmaps to the real display, registers
	 * battery and call-state listeners and loads speech settings.
	 */
	private void initView() {
	    setFocusableInTouchMode(true);
	    setDrawingCacheEnabled(false);

		TypedValue typedValue = new TypedValue();
		getContext().getTheme().resolveAttribute(R.attr.auto_speak_mark_line
				, typedValue, true);
		markDrawable = ContextCompat.getDrawable(getContext(), typedValue.resourceId);
		
		DisplayMetrics dm = ScreenUtils.getRealDisplayMetrics();
	    screenWidth = dm.widthPixels;
	    screenHeight = dm.heightPixels;

		drawHelper = new HighlightPageRenderer(getContext());
		pageFactory = ChapterPageFactory.getInstance();
		bitmapBuffer = new BitmapBuffer();
		markHeight = AppUtil.dpToPx(3.0f);

		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    	// ACTION_BATTERY_CHANGED is sticky, so registering returns the current status and the
    	// level is shown before any broadcast arrives.
    	Intent batteryStatus = getContext().registerReceiver(batteryReceiver, batteryFilter);
        if (batteryStatus != null) {
        	int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        	drawHelper.setBatteryLevel(level);
        }

		((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE))
				.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// Below API 18 the view draws with a software layer.
		if (DeviceInfo.sdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// These two values bound the vertical zone where onDraw shows the mark line.
		statusBarHeight = drawHelper.getTopOffset();
		bottomInset = drawHelper.getHeaderY();
		touchHandler = new TouchHandler();
		
		// themeIndex caches the speak role and pageStyle the speak speed; applySettings compares
		// against them.
		pageStyle = ReadSetting.getInstance().getSpeakSpeed();
		themeIndex = ReadSetting.getInstance().getSpeakRole();
	}
	
	/**
	 * When no page controller is set, this falls back to turnToNextPage, which moves to the next
	 * page if there is one.
	 */
	public void advancePage() {
		if(pageController!=null) pageController.nextPage();
		else turnToNextPage();
	}

	/**
	 * Clamps into 0..pageCount-1: with 5 pages, 7 becomes 4 and -1 becomes 0.
	 */
	private int clampPageIdx(int pageIdx) {
		if (pageIdx < 0) {
			return 0;
		}
		if (pageIdx < curChapter.getPageCount()) {
			return pageIdx;
		} 
		return curChapter.getPageCount() - 1;
	}

	private boolean isPageValid(int pageIdx) {
		if (pageIdx < 0) {
			return false;
		}
		if (pageIdx < curChapter.getPageCount()) {
			return true;
		}
		return false;
	}

	private void drawPage(Bitmap b, ChapterPageFactory.Page page) {
		drawPageAt(b, page, 0, 0);
	}

	private void drawPageAt(Bitmap b, ChapterPageFactory.Page page, int lineIdx, int endLineIdx) {
		if (b == null) return;
		Canvas c = new Canvas(b);
		if (totalChapterNum == 0) {
			drawHelper.setProgress(0.0f);
		} else {
			// Progress is the chapter's share plus the page's part of it: chapter 2 of 10, page
			// index 3 of 5 gives 20 + 8 = 28 percent.
			float chapterProgress = 100.0f * curChapter.chapterIndex / totalChapterNum;
			float chapterPageProgress = 100.0f * (page.pageIndex + 1) / 
					curChapter.getPageCount() / totalChapterNum;
			float percent = chapterProgress + chapterPageProgress;
			drawHelper.setProgress(percent);
		}
		// A (0, 0) line pair means no range was passed, so the speakRange selection or a plain
		// page is drawn.
		if (lineIdx != 0 || endLineIdx != 0) {
			drawHelper.drawSelection(c, page, lineIdx, endLineIdx);
		} else if (speakRange != null) {
	    	drawHelper.drawSelection(c, page, speakRange.lineIdx,
	    			speakRange.endLineIdx);
		} else {
			drawHelper.drawPageWithPaint(c, page);
		}
	}

	/**
	 * Done callbacks for stale ids or when nothing is speaking are ignored, so only the current
	 * request can chain the next paragraph.
	 */
	private synchronized void onSpeakFinished(int jobId) {
		LogHelper.debug(TAG, "onSpeak finish:"+ isSpeaking + " jobId:" + jobId);
		
		if (!isSpeaking || jobId != jobIdCounter.get()) {
			return;
		}
		isSpeaking = false;
		
		if (!isPaused)
			speak();
	}

	@Override
	public void goToPage(int pageIdx, EventType evType) {
		if (curChapter == null) return;
		// The page is redrawn into the shown bitmap, listeners hear the clamped index, and speak
		// starts reading only if nothing is being spoken.
		curPageIdx = clampPageIdx(pageIdx);
		Bitmap b = bitmapBuffer.getNextBuffer();
		ChapterPageFactory.Page page = curChapter.getPage(curPageIdx);
		drawPage(b, page);
		if (pageChangedListener != null) {
			pageChangedListener.onPageChanged(curChapter.chapterIndex, curPageIdx);
		}
		speak();
		postInvalidate();
	}

	@Override
	public void reset() {
	}

	@Override
	public void relayout() {
	}

	@Override
	public void setPageController(PageController pageController) {
		this.pageController = pageController;
	}

	/**
	 * This moves to the previous page when one exists and returns whether it
	 * moved. It returns true when there is no chapter.
	 */
	@Override
	public boolean turnToPrevPage() {
		if (curChapter == null) {
			return true;
		}
		int leftPageIdx = curPageIdx - 1;
		if (isPageValid(leftPageIdx)) {
			goToPage(leftPageIdx, EventType.PRE_PAGE);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean turnToNextPage() {
		// Returns false at the last page without moving, and true when there is no chapter.
		if (curChapter == null) {
			return true;
		}
		int rightPageIdx = curPageIdx + 1;
		if (isPageValid(rightPageIdx)) {
			goToPage(rightPageIdx, EventType.NEXT_PAGE);
		} else {
			return false;
		}
		return true;
	}

	@Override
	public void setChapter(ChapterPageFactory.ChapterLayout chapter, int chapNum) {
		if (chapter == null) {
			return;
		}
		LogHelper.debug(TAG, "go new chapter:" + chapter.chapterIndex);
		// Zeroing the range makes the next nextRect start from the chapter's first line.
		curChapter = chapter;
		totalChapterNum = chapNum;
		if (speakRange != null)
			speakRange.resetState();
	}

	@Override
	public void refreshView() {
		postInvalidate();
	}

	
	@Override
	public void prevChapter() {
	}


	@Override
	public void setMenuRequestListener(BaseReadViewActivity.OnMenuRequestListener menuRequestListener) {
		this.menuRequestListener = menuRequestListener;
	}

	@Override
	public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener l) {
		this.pageChangedListener = l;
	}
	
	/**
	 * Reports whether the stored speak role or speed differs from the cached values, updating the
	 * cache as it goes.
	 */
	private boolean applySettings() {
	    boolean changed = false;
	    int val;
	    
	    val = ReadSetting.getInstance().getSpeakRole();
	    if(val != themeIndex){
	    	themeIndex = val;
	        changed = true;
	    }
	    val = ReadSetting.getInstance().getSpeakSpeed();
	    if(val != pageStyle){
	    	pageStyle = val;
	        changed = true;
	    }
	    return changed;
	}

}
