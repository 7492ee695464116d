/*
 * Runs an in-app browser: onCreate builds a ScrollingWebView and attaches a WebViewClient that
 * blocks or lets through each resource request using a global blacklist, per-host filter params
 * and a whitelist, all read once from WebConfigManager. onPageStarted tracks the current and
 * previous host and picks the host's filter param. onPageFinished and progress reaching 100 both
 * feed onPageLoaded, which updates the title, records the page for the shelf and, through host
 * replace rules and BookPageParser, decides whether the convert button appears. That button runs
 * an asynchronous BookPageLoader task whose result is merged into BookCacheManager before
 * ContentActivity opens. Page downloads go through a confirmation dialog and a unique-name check
 * before reaching the system DownloadManager.
 */
package com.zalratec.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.modal.DBBookMeta;
import com.zalratec.view.ScrollingWebView;
import com.zalratec.widget.FitSystemWindowsLinearLayout;
import com.shuqi.contq4.R;

import app.common.DeviceInfo;
import app.download.BookCacheManager;
import app.download.DisposableRes;
import app.download.DownloadProviderHelper;
import app.download.WebPageManager;
import app.photo.MessageDialog;
import app.util.StatusBarUtil;
import app.util.StringUtils;
import app.common2.AppUtil;
import app.common2.NetworkUtil;
import app.selmerex.BookPageLoader;
import app.selmerex.BookPageParser;
import app.selmerex.NovelTextExtractor;
import app.config.WebConfigManager;
import app.log.LogHelper;
import app.storage2.ConfigStore;
import app.storage2.ReaderStorage;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import proto.ReaderConfig;

/**
 * Implements the fits listener so the status-bar spacer follows window insets, and handles every
 * toolbar and overlay click in one onClick switch keyed by view id.
 */
public class DiscoverWebViewActivity extends BaseActivity 
	implements FitSystemWindowsLinearLayout.OnFitSystemWindowsListener, View.OnClickListener 
{
	
	
	/**
	 * Back first closes the plus panel when it is showing. The panel can only become visible after
	 * the plus button has created mFragment, so a null fragment goes straight to history
	 * navigation or finishing.
	 */
	@Override
	public void onBackPressed() 
	{
		if(mFragment!=null && basePlusLayout.getVisibility()==View.VISIBLE)
		{
			basePlusLayout.setVisibility(View.GONE);
			return;
		}
		goBackOrFinish();
	}

	
	/**
	 * Values for the "from" intent extra. FROM_SEARCH is the default when the extra is absent;
	 * only FROM_HTML sets initUrl and enables the replace-or-save prompts.
	 */
	public final static int FROM_SEARCH 	= 0;
	/*** 从导入的html发起 */
	public final static int FROM_HTML 		= 1;

	public static final String TAG = DiscoverWebViewActivity.class.getName();

	/**
	 * Set only by onPageLoaded, after a page passes its title and URL checks; together with
	 * currentTitle it is what the shelf and close actions save.
	 */
	public String currentPageUrl = null;
	public String currentTitle = null;
	/*** 进度 */
	@AutoFind(id=R.id.progress_bar)
	public ProgressBar progressBar;
	/**
	 * Last URL passed to onPageLoaded, whatever the outcome, so a second report of the same page
	 * (from onPageFinished and from progress reaching 100) returns at once.
	 */
	public String lastPageUrl = null;
	
	
	
	
	
	/**
	 * Handles page-triggered downloads: it drops blacklisted URLs, derives a file name, formats
	 * the size and asks the user before handing off to confirmAndDownload through startDownload.
	 */
	public class DownloadStartListener implements DownloadListener {

		@Override
		public void onDownloadStart(final String url, String userAgent,
				final String contentDisposition, final String mimetype,
				final long contentLength) {
			
			// Only entries with filterdownload set apply here. A URL is dropped silently when it
			// contains the filter and either no nofilter is given or the URL lacks it; with filter
			// "apk" and nofilter "safe", "/x.apk" is dropped but "/safe/x.apk" is not.
			for (ReaderConfig.FilterBlackList s : filterBlackList) {
				if(s.getFilterdownload() && !StringUtils.isEmpty(s.getFilter()) && url.indexOf(s.getFilter()) != -1 && (StringUtils.isEmpty(s.getNofilter()) || url.indexOf(s.getNofilter()) == -1))
           	 		return;
            }
			
			// The Content-Disposition name wins; the URL-derived name is used only when it is
			// empty.
			String displayName = ConfigStore.fileNameFromDisposition(contentDisposition);
			if (StringUtils.isEmpty(displayName)) {
				displayName = ConfigStore.fileNameFromUrl(url);
			} else {
				// A disposition name with characters GBK cannot encode is replaced by the URL's
				// last path segment, keeping the disposition's extension. Segment "f12" with a
				// ".txt" name gives "f12.txt"; segment "f12.txt" stays as is; a name with no dot
				// takes the segment unchanged; a null segment keeps the original name.
				if(!Charset.forName("GBK").newEncoder().canEncode(displayName)) {
					String name = StringUtils.lastPathSegment(url);
					if(name != null) {
						int index = displayName.lastIndexOf('.');
						if(index != -1) {
							String suffix = displayName.substring(index , displayName.length());
							if(!name.endsWith(suffix)) {
								displayName = name + suffix;
							}else {
								displayName = name;
							}
						}else {
							displayName = name;
						}
					}
				} 
			}
			displayName = StringUtils.normalizeFileName(displayName);

			String size;
			// Size text uses 1024-based units with two decimals: 1572864 bytes gives "1.50MB",
			// 2048 gives "2.00KB", 500 gives "500B", and zero or a negative length gives the
			// fallback text.
			if (contentLength > 1024 * 1024)
				size = String.format(Locale.getDefault(), "%.2fMB",
						contentLength / 1024f / 1024f);
			else if (contentLength > 1024)
				size = String.format(Locale.getDefault(), "%.2fKB",
						contentLength / 1024f);
			else if (contentLength > 0)
				size = contentLength + "B";
			else
				size = "未知";

			String networkState = NetworkUtil.getNetworkTypeName();
			// Copied into a final local because the confirm listener runs later and captures it.
			final String finalDisplayName = displayName;
			MessageDialog dialog = new MessageDialog(DiscoverWebViewActivity.this);
			dialog.setTitle(getString(R.string.alert_title));
            dialog.setMessage(String.format(getString(R.string.discover_download_notify),displayName,size,networkState));
			dialog.setConfirmButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	startDownload(DiscoverWebViewActivity.this, Uri.parse(url), finalDisplayName, mimetype);
                }
            });
            dialog.setCancelButtonText(getString(R.string.cancel), null);
            dialog.show();
		}
	}

	/**
	 * The bar restarts at 10 on every page start; onProgressChanged then overwrites it with the
	 * real progress.
	 */
	public final void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(10);
	}

	public final void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Configuration read once when the activity object is constructed: filter params and replace
	 * rules keyed by host, a blacklist checked on every request and download, and a whitelist
	 * consulted only in reserve mode.
	 */
	public final HashMap<String, ReaderConfig.FilterParam> filterParams = WebConfigManager.getInstance().getFilters();
	public final HashMap<String, ReaderConfig.ReplaceRule> replaceRules = WebConfigManager.getInstance().getReplaceRules();
	public final List<ReaderConfig.FilterBlackList> filterBlackList = WebConfigManager.getInstance().getFilterBlacklist();
	public final List<String> filterStrings =  WebConfigManager.getInstance().getWhiteSiteList();
	
	/**
	 * Created in onCreate and set to null in onDestroy; onPause, onResume and the click handlers
	 * use it without a null check.
	 */
	public ScrollingWebView webView;
	
	/**
	 * Created lazily by the plus button and reused afterwards; onBackPressed and openUrl check it
	 * before hiding the plus panel.
	 */
	public BookWebFragment mFragment;
	public int _from = FROM_SEARCH;
	public ReaderStorage storagePaths = ReaderStorage.getInstance();
	
	/**
	 * currentHost is the host of the last started page and lastHost the one before it, which
	 * reserve-mode filtering still lets through. filterParam holds the current host's param, or
	 * null when the host has none or its list is empty, meaning no host filtering.
	 */
	public String currentHost = null;
	public String lastHost = null;
	public ReaderConfig.FilterParam filterParam = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		StatusBarUtil.applyStatusBarBackground(this, R.color.transparent);
		setContentLayout(R.layout.activity_discover_webview, false);
		((FitSystemWindowsLinearLayout) findViewById(R.id.main_layout)).setFitsListener(this);

		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// The WebView is built in code and added to the root frame at full size rather than taken
		// from the layout.
		webView = new ScrollingWebView(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout rootLayout = (FrameLayout)findViewById(R.id.webview_root_layout);
		rootLayout.addView(webView, layoutParams);

		
		webView.setWebViewClient(new WebViewClient(){

			
			
			// Shared by both shouldInterceptRequest overloads. Returning null lets the WebView
			// load the resource normally; returning a response with null type, encoding and data
			// replaces it with an empty result, which blocks it.
			public final WebResourceResponse interceptUrl(String url)
			{
				if (url == null) return null;
				
				// The blacklist runs first and applies on every host, even when filterParam is
				// null.
				for (ReaderConfig.FilterBlackList s : filterBlackList) {
            		String filter = s.getFilter();
            		if(!StringUtils.isEmpty(filter) && url.indexOf(filter) != -1 && (StringUtils.isEmpty(s.getNofilter()) || url.indexOf(s.getNofilter()) == -1))
                   	 	return new WebResourceResponse(null, null, null);
                }
				
                if(filterParam == null)
                	return null;
                
                List<String> filters = filterParam.getFilterstrList();
                Iterator<String> iterator = filters.iterator();
                
                // Reserve mode acts as a whitelist: a request survives only if it matches a host
                // filter string, the previous host or the global whitelist; anything else is
                // blocked.
                if(filterParam.getIsreserve()) 
                {
                    boolean finded = false;
                    
                    // With isindex a filter may match anywhere in the URL; otherwise it must begin
                    // at or before index 22.
                    if(filterParam.getIsindex())
                    {
                    	while(iterator.hasNext())
                        {
                            String f = iterator.next();
                            if(StringUtils.isEmpty(f)) continue;
                            if(url.indexOf(f) != -1) 
                            {
                            	finded = true;
                            	break;
                            }
                        }
                    }
                    else
                    {
                    	while(iterator.hasNext())
                        {
                            String f = iterator.next();
                            if(StringUtils.isEmpty(f)) 
                            	continue;
                            if(url.lastIndexOf(f, 22) != -1) 
                            {
                            	finded = true;
                            	break;
                            }
                        }
                    }
                    // Requests containing lastHost within the same position limit are allowed as
                    // well.
                    if (!finded && !StringUtils.isEmpty(lastHost) && url.lastIndexOf(lastHost, 22) != -1) 
                    {
                    	finded = true;
                    }
                    // The global whitelist uses the same position limit; the loop condition skips
                    // it entirely once an earlier check has matched.
                    iterator = filterStrings.iterator();
                    while(!finded && iterator.hasNext()) 
                    {
                    	String f = iterator.next();
                        if (!StringUtils.isEmpty(f) && url.lastIndexOf(f, 22) != -1) 
                        {
                        	finded = true;
                        	break;
                        }
                    }
                    if(!finded) 
                    {
                    	return new WebResourceResponse(null, null, null);
                    }
                }
                else
                {
                    // Without reserve mode the filter strings act as a blocklist: any one found
                    // anywhere in the URL blocks the request.
                    boolean finded = false;
                    while(iterator.hasNext())
                    {
                        String f = iterator.next();
                        if(StringUtils.isEmpty(f)) continue;
                        if (url.indexOf(f) != -1) 
                        {
                        	finded = true;
                        	break;
                        }
                    }
                    
                    if(finded) 
                    {
                        return  new WebResourceResponse(null, null, null);
                    }
                }
                return null;
			}
			
			// The request-based overload exists from API 21; both overloads delegate to
			// interceptUrl so filtering is identical.
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override		
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) 
			{
				return interceptUrl(request.getUrl().toString());
			}
			

			// Returning true keeps the WebView from loading a null URL or one not starting with
			// "http" (the prefix also covers https); returning false lets http(s) navigation load
			// in place.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				if(url == null || !url.startsWith("http")) 
				{
					return true;
                }
                return false;
            }

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
			{
				return interceptUrl(url);
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error)
			{
				//证书错误时取消加载
				handler.cancel();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Only a new URL updates pageUrl, which the refresh actions reload. When the
				// parsed host differs from currentHost the host pair shifts and filterParam is
				// chosen again; a malformed URL leaves host null and keeps the current filter.
				if(!StringUtils.isEmpty(url) && !url.equals(pageUrl))
				{
					 pageUrl = url;
					 
					 String host = null;
					 try 
	                 {
	                     host = new URL(url).getHost();
	                 } 
	                 catch (Exception ignored) { }
					 
					 if(host != null && !host.equals(currentHost))
					 {
						 lastHost = currentHost;
						 currentHost = host;
						 filterParam = null;
						 ReaderConfig.FilterParam tmp = filterParams.get(host);
		                    // A host entry with an empty filter list counts as none, leaving
		                    // filterParam null so no host filtering applies.
		                    if (tmp != null && tmp.getFilterstrList().size() > 0) 
		                    {
		                        filterParam = tmp;
		                    }
					 }
				}
				
				// A new load hides the refresh view that onReceivedError may have shown.
				if(refreshView.getVisibility() == View.VISIBLE)
				{
					refreshView.setVisibility(View.GONE);
				}
				showProgressBar();
			}
			
			// onPageFinished and onProgressChanged at 100 can both report the same page;
			// onPageLoaded ignores the repeat by comparing against lastPageUrl.
			@Override
			public void onPageFinished(WebView view, String url)
			{
				hideProgressBar();
				onPageLoaded(view.getTitle(),  url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Only these four connection-level errors show the tap-to-refresh view; other
				// errors just hide the progress bar.
				if(errorCode==ERROR_HOST_LOOKUP || errorCode==ERROR_PROXY_AUTHENTICATION
						||errorCode==ERROR_CONNECT 
						|| errorCode == ERROR_FAILED_SSL_HANDSHAKE)
				{
					if(refreshView.getVisibility()==View.GONE)
					{
						refreshView.setVisibility(View.VISIBLE);
					}
				}
				hideProgressBar();
			}
		});

		
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress) 
			{
				progressBar.setProgress(newProgress);
				if (newProgress == 100) 
				{
					onPageLoaded(view.getTitle(),view.getUrl());
				}
			}
			
		});
		
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true);

		webView.setDownloadListener(new DownloadStartListener());
		
		// The start URL comes from the "url" extra; an empty one leaves the WebView blank.
		String url = getIntent().getStringExtra("url");
		if(!StringUtils.isEmpty(url))
		{
			webView.loadUrl(url);
		}
		// For pages opened from imported HTML, initUrl remembers the start URL so later navigation
		// away from it can be offered for saving.
		_from = getIntent().getIntExtra("from", FROM_SEARCH);
		if(_from == FROM_HTML)
		{
			//初始url
			initUrl = url;
		}
		
		//back
		backButton.setOnClickListener(this);
		//close
		closeButton.setOnClickListener(this);
		//refresh
		refreshButton.setOnClickListener(this);
		//search
		searchButton.setOnClickListener(this);
		//download
		downloadButton.setOnClickListener(this);
		//add to shelf
		addShelfView.setOnClickListener(this);
		//快速转码
		transReadView.setOnClickListener(this);
		//refresh 
		refreshView.setOnClickListener(this);
		//加号
		plusButton.setOnClickListener(this);
		//加号关闭
		plusCloseButton.setOnClickListener(this);
	}
	
	/*** 下载 */
	@AutoFind(id=R.id.button_download)
	public View downloadButton;
	/*** 阅读教程 */
	@AutoFind(id=R.id.button_plus)
	public View plusButton;
	
	/*** 教程关闭 */
	@AutoFind(id=R.id.button_plus_close)
	public View plusCloseButton;
	/*** 帮助教程 */
	@AutoFind(id=R.id.base_plus)
	public View basePlusLayout;
	/*** 返回 */
	@AutoFind(id=R.id.button_back)
	public View backButton;
	/*** 关闭 */
	@AutoFind(id=R.id.button_close)
	public View closeButton;
	/*** 刷新 */
	@AutoFind(id=R.id.button_refresh)
	public View refreshButton;
	/*** 搜索 */
	@AutoFind(id=R.id.button_search)
	public View searchButton;
	/** 刷新 */
	@AutoFind(id=R.id.view_refresh) 
	public View refreshView;
	/*** 中间label */
	@AutoFind(id=R.id.actionbar_title)
	public TextView titleView;
	/*** 加入书架 */
	@AutoFind(id=R.id.add_html_to_shelf)
	public TextView addShelfView;
	/*** 狀態欄view */
	@AutoFind(id=R.id.view_status)
	public View statusView;
	/*** 下载指示灯 */
	@AutoFind(id=R.id.indicator)
	public View indicatorView;
	/*** 快速转码 */
	@AutoFind(id=R.id.trans_read)
	public TextView transReadView;
	
	
	public DownloadManager downloadManager;
	
	public boolean showIndicator;
	
	
	/**
	 * The WebView is detached from its parent before being stopped and destroyed, then reflection
	 * clears the static callback. A conversion task that has not finished is cancelled.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		ViewParent viewParent = webView.getParent();
		if (viewParent != null) 
		{
			((ViewGroup)viewParent).removeView(webView);
		}
		webView.stopLoading();
		webView.getWebSettings().setJavaScriptEnabled(false);
		webView.clearHistory();
		webView.setVisibility(View.GONE);
		webView.removeAllViews();
		webView.destroy();
		clearSslConfigCallback();
		webView = null;
		
		if(!AppUtil.isTaskFinished(convertTask))
			convertTask.cancel(true);
	}

	/**
	 * JavaScript is turned off on pause and on again in onResume; onCreate never enables it, so it
	 * first becomes active on the first resume.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
		webView.getWebSettings().setJavaScriptEnabled(false);
	}

	/**
	 * The indicator is refreshed on every resume because it depends on whether the download list
	 * has been visited meanwhile.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onResume() 
	{
		super.onResume();
		
		//download indicator
		updateIndicator();
		
		webView.getWebSettings().setJavaScriptEnabled(true);
	}
	
	/**
	 * Setup of the scrolling behaviour waits for a window focus change and is guarded by
	 * isInitialized, so later focus changes do not repeat it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		if(!webView.isInitialized())
		{
			View searchBar = findViewById(R.id.layout_search_bar);
			View header = findViewById(R.id.header_container);
			Resources res = getResources();
			float textSizeLarge = res.getDimension(R.dimen.large_text_size);
			int actionbarMargin = res.getDimensionPixelSize(R.dimen.actionbar_title_margin);
			int actionBarHeightMin = res.getDimensionPixelSize(R.dimen.actionbar_height_min);
			webView.setup(searchBar,header, titleView, textSizeLarge, actionbarMargin, actionBarHeightMin, findViewById(R.id.bottom),transReadView);
		}
	}
	
	/**
	 * Steps back through WebView history while possible and finishes the activity only at the
	 * first page.
	 */
	public final void goBackOrFinish() 
	{
		if (webView.canGoBack()) 
		{
			webView.goBack();
		}
		else 
		{
			finish();
		}
	}

	
	/**
	 * initUrl is the page an imported-HTML session started on (FROM_HTML only) and moves to the
	 * current page when the user chooses replace. pageUrl is the last URL started, used by
	 * refresh.
	 */
	public String initUrl;
	public String pageUrl;


	
	
	
	/**
	 * listener is built only for the convert action; every other case ignores it.
	 */
	@Override
	public void onClick(View v) 
	{
		BookPageLoader.LoadListener listener = null;
		
		switch (v.getId()) 
		{
		case R.id.button_back:
			goBackOrFinish();
			break;
		case R.id.button_close:
			// Leaving an imported-HTML session after reaching a different titled page asks whether
			// to replace the stored entry, save a new one or discard; every choice finishes the
			// activity.
			if(_from == FROM_HTML && (currentPageUrl!=null) && (currentTitle!=null) && !currentPageUrl.equals(initUrl))
			{
				MessageDialog dialog = new MessageDialog(this);
				dialog.setTitle(R.string.alert_title);
				dialog.setMessageRes(R.string.discover_add_html_notify);
				dialog.setConfirmButton(R.string.discover_add_html_replace,new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(currentPageUrl!=null && initUrl != null)
						{
							// Replace rewrites the entry keyed by initUrl, then makes the current
							// page the new initUrl so a second replace targets it.
							WebPageManager.getInstance().updatePage(initUrl, currentPageUrl, currentTitle);
							initUrl = currentPageUrl;
							showToast(R.string.discover_add_html_update_toast);
						}
						finish();
					}
				});
				dialog.setNeutralButton(R.string.discover_add_html_new, new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						if(currentPageUrl!=null)
						{
							WebPageManager.getInstance().savePage(currentPageUrl, currentTitle);
							showToast(R.string.discover_add_html_suc_toast);
						}
						finish();
					}
				});
				dialog.setCancelButtonRes(R.string.cancel , new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
                 dialog.show();
                 
			}else
			{
				finish();
			}
			
			break;
		case R.id.button_plus_close:
			basePlusLayout.setVisibility(View.GONE);
			break;
		// Both refresh controls reload pageUrl, the last page started, which can differ from
		// currentPageUrl when a load failed before onPageLoaded accepted it.
		case R.id.button_refresh:
		case R.id.view_refresh:
			webView.stopLoading();
			webView.loadUrl(pageUrl);
			break;
		case R.id.button_search:
			openActivity(SearchActivity.class);
			break;
		case R.id.button_download:
			openActivity(CacheEbookManagerActivity.class);
			break;
		// Needs a current page and title. Same replace-or-new prompt as closing, but without
		// finishing; outside imported-HTML sessions, or on the start page itself, the page is
		// saved directly.
		case R.id.add_html_to_shelf:
			if(currentPageUrl!=null && currentTitle!=null)
			{
				if(_from == FROM_HTML && !currentPageUrl.equals(initUrl))
				{
					MessageDialog dialog = new MessageDialog(this);
					dialog.setTitle(R.string.alert_title);
					dialog.setMessageRes(R.string.discover_add_html_notify);
					dialog.setConfirmButton(R.string.discover_add_html_replace,new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(currentPageUrl!=null && initUrl != null)
							{
								WebPageManager.getInstance().updatePage(initUrl, currentPageUrl, currentTitle);
								initUrl = currentPageUrl;
								showToast(R.string.discover_add_html_update_toast);
							}
						}
					});
					dialog.setNeutralButton(R.string.discover_add_html_new, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							if(currentPageUrl!=null)
							{
								WebPageManager.getInstance().savePage(currentPageUrl, currentTitle);
								showToast(R.string.discover_add_html_suc_toast);
							}
						}
					});
					dialog.setCancelButtonRes(R.string.cancel , null);
	                 dialog.show();
				}
				else
				{
					WebPageManager.getInstance().savePage(currentPageUrl, currentTitle);
					showToast(R.string.discover_add_html_suc_toast);
				}
			}
			break;
		case R.id.trans_read:
			// Converts the page matched by loadConvertInfo; nothing happens until some page has
			// produced a match.
			if(convertInfo!=null)
			{
				listener = new BookPageLoader.LoadListener() {
					
					@Override
					public void onLoadSuccess(DBBookMeta meta) 
					{
						// A result lacking an id or sid is reported as error -1, which falls
						// through to the generic failure toast.
						if(StringUtils.isEmpty(meta.getId()) || StringUtils.isEmpty(meta.getSid())) 
						{
							onLoadError(-1);
							return;
						}
						// Results arriving after the activity is finishing or destroyed are
						// dropped.
						if(!DiscoverWebViewActivity.this.isFinishing() && !destroyed)
						{
							convertTask = null;
							hideLoading();
							boolean hasUpdate = false;
							// Merges with any stored meta: with none, the new meta is stored and
							// sid stays null; a stored entry without sid adopts the new one, still
							// passing null; a stored entry with a sid keeps it and the new sid is
							// passed on. A missing cover is filled in, and the store is written
							// only when something changed.
							DBBookMeta dbMeta = BookCacheManager.getInstance().getBookMeta(meta.getId());

							String sid = null;
							if( dbMeta == null)
							{
								dbMeta = meta;
								hasUpdate = true;
								sid = null;
							}
							else 
							{
								//sid为空的时候需要更新
								if(StringUtils.isEmpty(dbMeta.getSid())) {
									hasUpdate = true;
									dbMeta.setSid(meta.getSid());
								} else {
									sid = meta.getSid();
								}

								//之前没有封面时需要更新
								if(StringUtils.isEmpty(dbMeta.getCover()) && !StringUtils.isEmpty(meta.getCover())) {
									hasUpdate = true;
									dbMeta.setCover(meta.getCover());
								}
							}
							if(hasUpdate) {
								BookCacheManager.getInstance().putBookMeta(dbMeta.getId(), dbMeta);
							}

							ContentActivity.launchContentFromWeb(DiscoverWebViewActivity.this, dbMeta.getId(), dbMeta.getSrcInfo(), sid,true);
						}
					}
					
					@Override
					public void onLoadError(int code) 
					{
						if(DiscoverWebViewActivity.this.isFinishing() || destroyed)
							return;
						convertTask = null;
						hideLoading();
						// Codes 1, 8 and 100 each get their own toast, code 7 is silent, and any
						// other code shows the generic failure message.
						if(code == 1)
						{
							Toast.makeText(DiscoverWebViewActivity.this, "转码失败,连接超时", Toast.LENGTH_SHORT).show();;
						}
						else if(code == 8)
						{
							Toast.makeText(DiscoverWebViewActivity.this, "转码失败,书籍信息为空", Toast.LENGTH_SHORT).show();;
						}
						else if(code == 100)
						{
							Toast.makeText(DiscoverWebViewActivity.this, "任务已存在", Toast.LENGTH_SHORT).show();;
						}
						else if(code != 7)
						{
							Toast.makeText(DiscoverWebViewActivity.this, "转码失败", Toast.LENGTH_SHORT).show();;
						}
					}
				};
				// A previous conversion still running is cancelled before the new one starts, so
				// convertTask tracks at most one task.
				if(!AppUtil.isTaskFinished(convertTask)) {
					convertTask.cancel(true);
				}
       		 showLoading("正在转码,请耐心等待");
       		 convertTask =BookPageLoader.getInstance().loadBookMeta(listener, convertInfo);
			}
			
				break;
				
			// The fragment is created and attached once; later taps only reveal the panel again.
			case R.id.button_plus:
				if(mFragment == null)
				{
					mFragment = new BookWebFragment();
					getSupportFragmentManager().beginTransaction().replace(R.id.fragment_plus, mFragment).commitAllowingStateLoss(); 
				}
				basePlusLayout.setVisibility(View.VISIBLE);
				break;
			
			default:
			break;
		}
	}
	
	
	/**
	 * convertTask is cleared by the listener when a result arrives and cancelled in onDestroy if
	 * still running; convertInfo is set by loadConvertInfo and read by the convert button.
	 */
	public AsyncTask<Object, Object, DBBookMeta> convertTask;
	public BookPageParser.BookUrlMatch convertInfo = null;
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onPageLoaded(String title, String url) 
	{
		if(lastPageUrl != null && lastPageUrl.equals(url))
			return;
		
		lastPageUrl = url;
		
		if(StringUtils.isEmpty(title) || StringUtils.isEmpty(url)) return;
		//目前只处理http开头
		if(!url.startsWith("http")) return;
		//标题含"."且其开头出现在url中时不处理
		if(title.indexOf(".")!=-1 && url.contains(title.substring(0, Math.min(14, title.length()))))
			return;

		if(url.equals(currentPageUrl)) return;
		
		titleView.setText(title);
		webView.resetState();
		if (title.equals("找不到网页")) 
		return;
		
		currentPageUrl = url;
		currentTitle = title;
		
		// A URL whose host cannot be parsed hides the convert button.
		String host = null;
		try {
			host = new URL(currentPageUrl).getHost();
		} catch (Exception e) {
		}
		if(host == null)
		{
			webView.showConvert(false, null);
		}
		else
		{

			// Without a replace rule the page URL itself is matched; with one, a URL embedded in
			// the page URL is extracted and matched instead under its own host.
			ReaderConfig.ReplaceRule rule = replaceRules.get(host);
            if (rule == null) {
            	loadConvertInfo(host, currentPageUrl);
            } else {
            	String substring = null;
            	String start = rule.getStart();

            	if (!StringUtils.isEmpty(start)) {
            		// Regex rules take capture group 1 of the first match; an invalid pattern or
            		// one without a group throws and yields null. Plain rules take the text
            		// between start and end and need both set.
            		if (rule.getIsreg()) {
            			try 
            			{
            				Matcher matcher = Pattern.compile(start).matcher(currentPageUrl);
            				if(matcher.find()) 
            				{
            					substring = matcher.group(1);
            				}
            			} 
            			catch (Exception ex)
            			{
            				substring = null;
            			}
            		}
            		else 
            		{
            			if(!StringUtils.isEmpty(rule.getEnd()))
            			{
            				substring = NovelTextExtractor.substringBetween(currentPageUrl,
            						start, rule.getEnd());
            			}
            		}
            	}
            	
            	// An empty extraction, a decoding failure or an unparsable decoded URL all hide
            	// the convert button.
            	if(StringUtils.isEmpty(substring)) 
            	{
            		webView.showConvert(false, null);
            	} 
            	else 
            	{
            		try 
            		{
            			String tempURL; 
            			if(StringUtils.isGbkUrl(substring))
            			{
            				tempURL = URLDecoder.decode(substring , "UTF-8");
            			}
            			else 
            			{
            				tempURL = URLDecoder.decode(substring , "GBK");
            			}
            			host = new URL(tempURL).getHost();
            			loadConvertInfo(host, tempURL);
            		} 
            		catch (Exception ex)
            		{
            			webView.showConvert(false, null);
            		}
            	}
            }
			
		}
		
		// Reaching the start URL of an imported page calls touchPage for that entry; pages that
		// returned early above skip this.
		if(_from == FROM_HTML && url.equals(initUrl))
		{
			WebPageManager.getInstance().touchPage(url);
		}
	}

	/**
	 * Static accessors and setters over the activity's fields for callers outside the class; each
	 * setter returns the value it stored.
	 */
	public static List getReserveFilters(DiscoverWebViewActivity t) {
		return t.filterStrings;
	}

	public static ProgressBar getProgressBar(DiscoverWebViewActivity t) {
		return t.progressBar;
	}

	public static String getCurrentPageUrl(DiscoverWebViewActivity t) {
		return t.currentPageUrl;
	}

	public static String getInitUrl(DiscoverWebViewActivity t) {
		return t.initUrl;
	}

	public static String getCurrentTitle(DiscoverWebViewActivity t) {
		return t.currentTitle;
	}

	public static String getPageUrl(DiscoverWebViewActivity t) {
		return t.pageUrl;
	}

	public static String getCurrentHost(DiscoverWebViewActivity t) {
		return t.currentHost;
	}

	public static String getLastHost(DiscoverWebViewActivity t) {
		return t.lastHost;
	}

	public static ReaderConfig.FilterParam getFilterParam(DiscoverWebViewActivity t) {
		return t.filterParam;
	}

	public static HashMap getFilterParams(DiscoverWebViewActivity t) {
		return t.filterParams;
	}

	public static View getRefreshView(DiscoverWebViewActivity t) {
		return t.refreshView;
	}

	public static void showProgress(DiscoverWebViewActivity t) {
		t.showProgressBar();
	}

	public static void hideProgress(DiscoverWebViewActivity t) {
		t.hideProgressBar();
	}

	public static void downloadFromActivity(DiscoverWebViewActivity t, Uri url, String displayNameFinal, String mimetypeFinal) {
		t.downloadFile(url, displayNameFinal, mimetypeFinal);
	}

	/**
	 * startDownload goes through the existing-file check in confirmAndDownload, while
	 * downloadFromActivity enqueues at once.
	 */
	public static void startDownload(DiscoverWebViewActivity t, Uri url, String displayName, String mimetype) {
		t.confirmAndDownload(url, displayName, mimetype);
	}

	public static List getFilterBlackList(DiscoverWebViewActivity t) {
		return t.filterBlackList;
	}

	public static String setCurrentHost(DiscoverWebViewActivity t, String s) {
		t.currentHost = s;
		return s;
	}

	public static String setLastHost(DiscoverWebViewActivity t, String s) {
		t.lastHost = s;
		return s;
	}

	public static String setInitUrl(DiscoverWebViewActivity t,String s) {
		t.initUrl = s;
		return s;
	}

	public static String setPageUrl(DiscoverWebViewActivity t, String s) {
		t.pageUrl = s;
		return s;
	}


	public static AsyncTask setConvertTask(DiscoverWebViewActivity t, AsyncTask asynctask) {
		t.convertTask = asynctask;
		return asynctask;
	}

	public static ReaderConfig.FilterParam setFilterParam(DiscoverWebViewActivity t, ReaderConfig.FilterParam param) {
		t.filterParam = param;
		return param;
	}

	/**
	 * Refuses to enqueue while the system download provider is disabled and opens its settings
	 * instead. Otherwise the file is queued over mobile or Wi-Fi with a visible notification; any
	 * exception from building or enqueuing the request is logged and no toast is shown.
	 */
	public final void downloadFile(Uri url, String name, String mimetype)
	{
        if(!DownloadProviderHelper.isProviderEnabled(this))
        {
            showToast(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadProviderHelper.openProviderSettings(this);
            return;
        }
		try {
			DownloadManager.Request request = new DownloadManager.Request(url);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
			request.setMimeType(mimetype);
			// The destination is a file URI inside the directory from getHsreaderDownloadDir with
			// the name appended.
			Uri uri = Uri.withAppendedPath(Uri.fromFile(new File(storagePaths.getHsreaderDownloadDir())), name);
			request.setDestinationUri(uri);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			request.setVisibleInDownloadsUi(true);
			request.setTitle(name);


			downloadManager.enqueue(request);
			showToast(R.string.discover_download_toast);
			updateIndicator();
		} catch (Exception e) {
			LogHelper.error(TAG, e.getMessage());
		}
	}

	/**
	 * Makes sure the download directory exists, then avoids overwriting by finding the first free
	 * "name(n).ext" variant. With "a.txt" and "a(1).txt" present the loop settles on "a(2).txt"
	 * and a dialog offers it; with no clash the download starts at once.
	 */
	public final void confirmAndDownload(final Uri url, final String displayName, final String mimetype) 
	{
		File downloadDir = new File(storagePaths.getHsreaderDownloadDir());
		// mkdir creates only the last level, so a missing parent leaves no directory and the
		// method returns without downloading.
		if(!downloadDir.exists())
		{
			downloadDir.mkdir();
		}
		if(!downloadDir.isDirectory()) return;
		
		boolean hasFile = false;
		
		String absolutePath =  downloadDir.getAbsolutePath();
		
		String prefix = displayName;
		String postfix = "";
		// Only a dot after the first character splits the name; for a name starting with a dot, or
		// one without an extension, the counter goes at the end, as in ".cfg(1)".
		if(ConfigStore.hasExtension(displayName)) {
			int index = displayName.lastIndexOf(".");
			if(index > 0) {
				prefix = displayName.substring(0,index);
				postfix = displayName.substring(index);
			}
		}
		
		int i = 1;
		String finalDisplayName = displayName;
		File file = new File(absolutePath+"/"+finalDisplayName);
		if(file.exists())
		{
			hasFile = true;
			while(file.exists())
			{
				finalDisplayName = prefix+"("+i+")"+postfix;
				i++;
				file = new File(absolutePath+"/"+finalDisplayName);
			}
		}

		if(hasFile){
			MessageDialog dialogConfirm = new MessageDialog(this);
			dialogConfirm.setTitle(getString(R.string.alert_title));
            dialogConfirm.setMessage(String.format(getString(R.string.discover_download_file_existed),displayName,finalDisplayName));
            final String newDisplayName = finalDisplayName;
            dialogConfirm.setConfirmButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// The confirm path calls downloadFromActivity directly, with no second
                	// existence check.
                	downloadFromActivity(DiscoverWebViewActivity.this, url, newDisplayName, mimetype);
                }
            });
            dialogConfirm.setCancelButtonText(getString(R.string.cancel), null);
            dialogConfirm.show();
		}else{
			downloadFile(url, displayName, mimetype);
		}
	}


	
	
	/**
	 * Asks BookPageParser whether the URL is a convertible book page; a match is kept for the
	 * convert button and shows it, otherwise the button is hidden.
	 */
	public final void loadConvertInfo(String host, String url)
	{
		BookPageParser.BookUrlMatch match = BookPageParser.buildListUrl(host, url, true);
		if(match == null)
		{
			webView.showConvert(false, null);
		}
		else
		{
			convertInfo = match;
			webView.showConvert(true, null);
		}
	}
	
	/**
	 * A null indicatorView is skipped. The indicator shows only when DisposableRes allows it and
	 * the download list activity has not been visited.
	 */
	public final void updateIndicator()
	{
		if(indicatorView == null)
			return;
		
		DisposableRes res = DisposableRes.getInstance();
		boolean canShow = res.canShow(5);
		showIndicator = canShow && !CacheEbookManagerActivity.isVisited();
		if(showIndicator)
		{
			indicatorView.setVisibility(View.VISIBLE);
		}
		else
		{
			indicatorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Sizes the status-bar spacer to the top system inset so content starts below the status bar.
	 */
	@Override
	public boolean onFitSystemWindows(Rect insets) 
	{
		if (statusView != null) 
		{
			ViewGroup.LayoutParams params = statusView.getLayoutParams();
			if (params != null) 
			{
				params.height = insets.top;
				statusView.setLayoutParams(params);
			}
		}
		return true;
	}
	
	/**
	 * Opens with FROM_SEARCH, so no imported-HTML bookkeeping applies.
	 */
	public static void openUrlDefault(Context context, String url) {
		openUrl(context, url,FROM_SEARCH);
	}
	
	/**
	 * Called from this activity, the existing WebView loads the URL in place after hiding the plus
	 * panel and clearing filterParam. Any other context starts a new instance with the url and
	 * from extras; a non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
	 */
	public static void openUrl(Context context, String url,int code) {
		
		if(context instanceof DiscoverWebViewActivity) {
			DiscoverWebViewActivity activity = (DiscoverWebViewActivity)context;
			if(activity.mFragment != null) {
				activity.basePlusLayout.setVisibility(View.GONE);
			}
			activity.filterParam = null;
			activity.webView.stopLoading();
			activity.webView.loadUrl(url);
		} else {
			Intent intent = new Intent(context, DiscoverWebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("from", code);
			if(context instanceof Activity){
				AppUtil.startActivityWithAnimation((Activity) context, intent);
			}else{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}

	/**
	 * Sets the static sConfigCallback field of android.webkit.BrowserFrame to null through
	 * reflection, dropping the reference it holds. Below SDK 16 the class is reached through the
	 * types of WebView's mWebViewCore and its mBrowserFrame field; otherwise it is looked up by
	 * name. Lookup and access failures are only logged.
	 */
	public void clearSslConfigCallback() 
    {
        int sdkInt = DeviceInfo.sdkVersion();
        if (sdkInt < 16) 
        { 
	            try 
	            {
	                Field webViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
	                Class<?> webViewCoreClass = webViewCoreField.getType();
	                Field browserFrameField = webViewCoreClass.getDeclaredField("mBrowserFrame");
	                Class<?> browserFrameClass = browserFrameField.getType();
	                Field sslConfigCallback = browserFrameClass.getDeclaredField("sConfigCallback");
	    
	                sslConfigCallback.setAccessible(true);
	                sslConfigCallback.set(null, null);
	            } 
	            catch (NoSuchFieldException e)
	            {
	                LogHelper.error(TAG, e.getMessage());                 
	            } 
	            catch (IllegalAccessException e) 
	            {
	            	LogHelper.error(TAG, e.getMessage());
	            } 
        } 
        else 
        {
	        try 
	        { 
	            Field sConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField("sConfigCallback");
	            if (sConfigCallback != null) 
	            {
	                sConfigCallback.setAccessible(true);
	                sConfigCallback.set(null, null);
	            }
	        }
	        catch (NoSuchFieldException e)
	        {
	        	LogHelper.error(TAG, e.getMessage());
	        }
	        catch (ClassNotFoundException e) 
	        {
	        	LogHelper.error(TAG, e.getMessage());
	        } catch (IllegalAccessException e)
	        {
	        	LogHelper.error(TAG, e.getMessage());
	        } 
        }
    }
	

}
