/*
 * Loads one ad per numbered position from whichever provider the remote ad config picks, and
 * places it into a container view supplied by the caller. Callers usually go through loadByGroup
 * or loadByTimeInterval, which throttle each position, before loadAd rolls a random percentage
 * against each configured entry and starts an asynchronous request for the first provider that
 * matches. Each success callback destroys the ad cached earlier for that position, empties the
 * container, adds the new view and notifies FeedAdListener. adCache holds the live ad object for
 * each position so that it can be destroyed later, and loadTimes holds the time each position last
 * loaded.
 */
package app.ad.feed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobad.feeds.BaiduNative;
import com.baidu.mobad.feeds.NativeErrorCode;
import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.RequestParameters;
import com.baidu.mobads.BaiduNativeAdPlacement;
import com.baidu.mobads.BaiduNativeH5AdView;
import com.baidu.mobads.BaiduNativeH5AdViewManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;
import com.shuqi.contq4.R;

import app.common2.AppUtil;
import app.config.AdConfigManager;
import app.util.DisplayOptions;
import app.util.ScreenUtils;
import app.util.StringUtils;

import java.util.List;
import java.util.Random;

import proto.ReaderConfig;

/**
 * Instances keep per-position state, so the same instance should serve a screen for as long as its
 * ads live, and destroyAll should be called when that screen goes away.
 */
public class FeedAdLoader {
	
	/**
	 * Maps a position number to the provider object that was last requested or shown there: a
	 * NativeExpressADView, a BaiduNative or a UnifiedBannerView. The H5 view used for provider 4
	 * is never stored here.
	 */
	public SparseArray<Object> adCache = new SparseArray<Object>();
	/**
	 * Maps a position to the millisecond timestamp of its last recorded load attempt. Only the
	 * boolean constructor creates it, and loadByTimeInterval reads it.
	 */
	public SparseArray<Long> loadTimes = null;
	/**
	 * Decides whether the first call for a position loads at once or only starts the throttle
	 * clock.
	 */
	public boolean forceRefresh = false;
	
	/**
	 * 广告加载监听
	 */
	public static interface FeedAdListener {
		/**
		 * 加载成功时被触发
		 */
		public void onLoaded();
		/**
		 * Fired by the provider 2 and provider 5 close callbacks after the container has been
		 * emptied, so the host can adjust its layout.
		 */
		public void close();
	}
	
	/**
	 * 构造函数
	 */
	public FeedAdLoader() {
	}
	
	/**
	 * 构造函数
	 * 
	 * @param forceRefresh 为true时广告位首次调用即加载广告，否则首次调用只记录时间
	 */
	public FeedAdLoader(boolean forceRefresh) {
		// Both fields are set here, so this constructor is the one that prepares an instance for
		// loadByTimeInterval.
		this.forceRefresh = forceRefresh;
		loadTimes = new SparseArray<Long>();
	}
	
	/**
	 * 广告位首次调用时是否立即加载广告
	 */
	public boolean getForceRefresh() {
		return forceRefresh;
	}
	
	/**
	 * Each group maps to a fixed pair of positions, 17 + 2 * groupNum for the first container and
	 * 18 + 2 * groupNum for the second; group 2, for example, gives positions 21 and 22. Any
	 * groupNum outside 0 to 3 loads nothing. Each position goes through the time throttle on its
	 * own.
	 */
	public void loadByGroup(int groupNum, final Activity context, final ViewGroup contentView, final FeedAdListener l, final ViewGroup contentView2, final FeedAdListener l2) {
		switch (groupNum) {
			case 0:
				loadByTimeInterval(context, 17, contentView, l);
				loadByTimeInterval(context, 18, contentView2, l2);
				break;
			case 1:
				loadByTimeInterval(context, 19, contentView, l);
				loadByTimeInterval(context, 20, contentView2, l2);
				break;
			case 2:
				loadByTimeInterval(context, 21, contentView, l);
				loadByTimeInterval(context, 22, contentView2, l2);
				break;
			case 3:
				loadByTimeInterval(context, 23, contentView, l);
				loadByTimeInterval(context, 24, contentView2, l2);
				break;
		}
	}
	
	/**
	 * 根据给定间隔加载广告
	 * 
	 * @param context 宿主Activity
	 * @param position 广告位标识
	 * @param contentView 广告的填充容器视图
	 * @param l 广告加载成功后的监听器
	 */
	public void loadByTimeInterval(final Activity context, int position, final ViewGroup contentView, final FeedAdListener l) {
		// A null value means this position has never been seen by this instance.
		Long interval = loadTimes.get(position);
		boolean needLoad = false;
		if (interval == null) {
			// The first call always records a timestamp. With forceRefresh false it loads nothing,
			// so the first real load comes at least loadTimeLimit later.
			loadTimes.put(position, System.currentTimeMillis());
			if (forceRefresh) {
				needLoad = true;
			}
		} else if (System.currentTimeMillis() - interval >= loadTimeLimit) {
			// The timestamp moves forward before the request starts, so a failed or empty response
			// still waits out the full interval.
			loadTimes.put(position, System.currentTimeMillis());
			needLoad = true;
		}
		if (needLoad) {
			loadAd(context, position, contentView, l);
		}
	}
	
	/**
	 * Works through the configured entries in order. For each entry it draws a fresh number from 0
	 * to 99 and tries that entry only when the number is below getPri, so pri works as a
	 * percentage chance: 100 always tries, 0 never does. For entries with pri 30 then 100, the
	 * first is tried 30% of the time and otherwise the second. The loop stops at the first tried
	 * entry whose provider id is 2, 1, 4 or 5. A position with no config does nothing.
	 */
	public void loadAd(final Activity context, final int position, final ViewGroup contentView, final FeedAdListener l) {
		ReaderConfig.AdDetail[] adDetails = AdConfigManager.getInstance().getAdPlaces().get(position);
		if (adDetails != null) {
			boolean find = false;
			Random rnd = new Random();
			int random = 0;
			for (ReaderConfig.AdDetail ad : adDetails) {
				random = rnd.nextInt(100);
				if (random < ad.getPri()) {
					if (ad.getProviderid() == 2) {//优量汇
						// Asks for one express ad that fills the width and sets its own height.
						// The id passed in is the app-specific part that AppUtil.extractAppPart
						// takes from the configured place id.
						NativeExpressAD nad = new NativeExpressAD(context, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), AppUtil.extractAppPart(ad.getAppplaceid()), new com.qq.e.ads.nativ.NativeExpressAD.NativeExpressADListener() {
							
							@Override
							public void onRenderSuccess(NativeExpressADView arg0) {
								
							}
							
							@Override
							public void onRenderFail(NativeExpressADView arg0) {
								
							}
							
							@Override
							public void onNoAD(AdError arg0) {
								
							}
							
							@Override
							public void onADOpenOverlay(NativeExpressADView arg0) {
								
							}
							
							@Override
							public void onADLoaded(List<NativeExpressADView> data) {
								// An empty result leaves the container and the cache as they were.
								if (data == null || data.size() == 0) {
									return;
								}
								// The ad shown before is destroyed only once a replacement has
								// actually arrived.
								Object oldAd = adCache.get(position);
								if (oldAd != null) {
									destroyAd(oldAd);
								}
								if (contentView.getChildCount() > 0) {
									contentView.removeAllViews();
								}
								if (contentView.getVisibility() != View.VISIBLE) {
									contentView.setVisibility(View.VISIBLE);
								}
								final NativeExpressADView adView = data.get(0);
								adCache.put(position, adView);
								contentView.setClickable(true);
								contentView.setFocusable(true);
								// 2: 视频广告，缓存完成后再渲染
								if (adView.getBoundData().getAdPatternType() == 2) {
									adView.setMediaListener(new NativeExpressMediaListener() {
										
										@Override
										public void onVideoStart(NativeExpressADView arg0) {
										}
										
										@Override
										public void onVideoReady(NativeExpressADView arg0, long arg1) {
										}
										
										@Override
										public void onVideoPause(NativeExpressADView arg0) {
										}
										
										@Override
										public void onVideoLoading(NativeExpressADView arg0) {
										}
										
										@Override
										public void onVideoInit(NativeExpressADView arg0) {
										}
										
										@Override
										public void onVideoError(NativeExpressADView arg0, AdError arg1) {
										}
										
										@Override
										public void onVideoComplete(NativeExpressADView arg0) {
										}
										
										@Override
										public void onVideoCached(NativeExpressADView arg0) {
											if (arg0 != null) {
												// A view that already has a parent was added by an
												// earlier cache callback. Returning here keeps it
												// from being added a second time, and the listener
												// is not notified again.
												if (arg0.getParent() != null) {
													return;
												}
												contentView.addView(arg0);
												arg0.render();
											}
											// This runs even when arg0 is null, so the host may be
											// notified without a view having been added.
											if (l != null) {
												l.onLoaded();
											}
										}
										
										@Override
										public void onVideoPageOpen(NativeExpressADView arg0) {
										}
										
										@Override
										public void onVideoPageClose(NativeExpressADView arg0) {
										}
									});
									adView.preloadVideo();
								} else {
									// Non-video ads are added and rendered at once, and the
									// listener is notified straight away.
									contentView.addView(adView);
									adView.render();
									if (l != null) {
										l.onLoaded();
									}
								}
							}
							
							@Override
							public void onADLeftApplication(NativeExpressADView arg0) {
								
							}
							
							@Override
							public void onADExposure(NativeExpressADView arg0) {
								
							}
							
							@Override
							public void onADClosed(NativeExpressADView arg0) {
								// The container is hidden only if it held children. close is
								// always forwarded.
								if (contentView.getChildCount() > 0) {
									contentView.removeAllViews();
									contentView.setVisibility(View.GONE);
								}
								if (l != null) {
									l.close();
								}
							}
							
							@Override
							public void onADCloseOverlay(NativeExpressADView arg0) {
								
							}
							
							@Override
							public void onADClicked(NativeExpressADView arg0) {
								
							}
						});
						
						// The argument is the number of ads requested. find is set as soon as the
						// request starts, so lower-priority entries are skipped whatever the
						// outcome.
						nad.loadAD(1);
						find = true;
					} else if (ad.getProviderid() == 1) {//百度
						// The previous ad is captured before adCache is overwritten with the new
						// BaiduNative below. The callbacks compare against it to tell the old ad
						// from this request.
						final Object oldAd = adCache.get(position);
						BaiduNative ba = new BaiduNative(context, ad.getAppplaceid(), new BaiduNative.BaiduNativeNetworkListener() {
							
							@Override
							@SuppressLint("InflateParams")
							public void onNativeLoad(List<NativeResponse> resultAds) {
								if (resultAds == null || resultAds.size() == 0) {
									return;
								}
								NativeResponse na = resultAds.get(0);
								// An ad that reports itself unavailable is handled like a network
								// failure.
								if (!na.isAdAvailable(context)) {
									onNativeFail(null);
									return;
								}
								if (oldAd != null) {
									destroyAd(oldAd);
								}
								if (contentView.getChildCount() > 0) {
									contentView.removeAllViews();
								}
								if (contentView.getVisibility() != View.VISIBLE) {
									contentView.setVisibility(View.VISIBLE);
								}
								View contentRoot = null;
								// getInfo selects the layout. 0 is a large image with an icon, or
								// a three-image row when there is no main image. 1 is a simple
								// title-and-icon row. 2 puts the main image in the icon slot. 3 is
								// a main image with logos. For any other value contentRoot stays
								// null, so nothing is added and the listener is not notified.
								if (ad.getInfo() == 0) {
									String mainImgUrl = na.getImageUrl();
									// With no single main image, the three-image layout is used,
									// filled from getMultiPicUrls.
									if (StringUtils.isEmpty(mainImgUrl)) {
										contentRoot = LayoutInflater.from(context).inflate(R.layout.ad_feed_baidu_santu, null);
										List<String> mainImgUrls = na.getMultiPicUrls();
										if (mainImgUrls == null || mainImgUrls.size() <= 0) {
											onNativeFail(null);
											return;
										}
										String tempUrl = "";
										// Up to three image slots are filled in order. A blank URL
										// clears its slot, and slots beyond the list size keep
										// their layout default.
										ImageView contentImg1 = (ImageView)contentRoot.findViewById(R.id.iv_main1);
										tempUrl = mainImgUrls.get(0);
										if (StringUtils.isEmpty(tempUrl)) {
											contentImg1.setImageDrawable(null);
										} else {
											ImageLoader.getInstance().displayImage(tempUrl, contentImg1, DisplayOptions.plainOptions);
										}
										if (mainImgUrls.size() > 1) {
											ImageView contentImg2 = (ImageView)contentRoot.findViewById(R.id.iv_main2);
											tempUrl = mainImgUrls.get(1);
											if (StringUtils.isEmpty(tempUrl)) {
												contentImg2.setImageDrawable(null);
											} else {
												ImageLoader.getInstance().displayImage(tempUrl, contentImg2, DisplayOptions.plainOptions);
											}
											if (mainImgUrls.size() > 2) {
												ImageView contentImg3 = (ImageView)contentRoot.findViewById(R.id.iv_main3);
												tempUrl = mainImgUrls.get(2);
												if (StringUtils.isEmpty(tempUrl)) {
													contentImg3.setImageDrawable(null);
												} else {
													ImageLoader.getInstance().displayImage(tempUrl, contentImg3, DisplayOptions.plainOptions);
												}
											}
										}
									} else {
										// With a main image, the single-image layout is used, with
										// an optional icon.
										contentRoot = LayoutInflater.from(context).inflate(R.layout.ad_feed_baidu, null);
										ImageView contentImg = (ImageView)contentRoot.findViewById(R.id.iv_main);
										ImageLoader.getInstance().displayImage(mainImgUrl, contentImg, DisplayOptions.plainOptions);
										ImageView logoImg = (ImageView)contentRoot.findViewById(R.id.iv_icon);
										String logoUrl = na.getIconUrl();
										if (StringUtils.isEmpty(logoUrl)) {
											logoImg.setImageDrawable(null);
										} else {
											ImageLoader.getInstance().displayImage(logoUrl, logoImg, DisplayOptions.plainOptions);
										}
									}
									TextView title = (TextView)contentRoot.findViewById(R.id.iv_title);
									ImageView adLogo = (ImageView)contentRoot.findViewById(R.id.iv_adlogo);
									ImageView baiduLogo = (ImageView)contentRoot.findViewById(R.id.iv_baidulogo);
									title.setText(na.getTitle());
									String baiduLogoUrl = na.getBaiduLogoUrl();
									if (StringUtils.isEmpty(baiduLogoUrl)) {
										baiduLogo.setImageDrawable(null);
									} else {
										ImageLoader.getInstance().displayImage(baiduLogoUrl, baiduLogo, DisplayOptions.plainOptions);
									}
									String adLogoUrl = na.getAdLogoUrl();
									if (StringUtils.isEmpty(adLogoUrl)) {
										adLogo.setImageDrawable(null);
									} else {
										ImageLoader.getInstance().displayImage(adLogoUrl, adLogo, DisplayOptions.plainOptions);
									}
								} else if (ad.getInfo() == 1) {
									contentRoot = LayoutInflater.from(context).inflate(R.layout.ad_feed_baidu_simple, null);
									TextView title = (TextView)contentRoot.findViewById(R.id.iv_title);
									title.setText(na.getTitle());
									ImageView logo = (ImageView)contentRoot.findViewById(R.id.iv_icon);
									String logoUrl = na.getIconUrl();
									// Layouts 1, 2 and 3 need their image. A missing URL goes
									// through the failure path and nothing is added.
									if (StringUtils.isEmpty(logoUrl)) {
										onNativeFail(null);
										return;
									} else {
										ImageLoader.getInstance().displayImage(logoUrl, logo, DisplayOptions.plainOptions);
									}
								} else if (ad.getInfo() == 2) {
									contentRoot = LayoutInflater.from(context).inflate(R.layout.ad_feed_baidu_simple2, null);
									TextView title = (TextView)contentRoot.findViewById(R.id.iv_title);
									title.setText(na.getTitle());
									ImageView logo = (ImageView)contentRoot.findViewById(R.id.iv_icon);
									String logoUrl = na.getImageUrl();
									if (StringUtils.isEmpty(logoUrl)) {
										onNativeFail(null);
										return;
									} else {
										ImageLoader.getInstance().displayImage(logoUrl, logo, DisplayOptions.plainOptions);
									}
								} else if (ad.getInfo() == 3) {
									contentRoot = LayoutInflater.from(context).inflate(R.layout.ad_feed_baidu_simple3, null);
									TextView title = (TextView)contentRoot.findViewById(R.id.iv_title);
									title.setText(na.getTitle());
									ImageView logo = (ImageView)contentRoot.findViewById(R.id.iv_main);
									String logoUrl = na.getImageUrl();
									if (StringUtils.isEmpty(logoUrl)) {
										onNativeFail(null);
										return;
									} else {
										ImageLoader.getInstance().displayImage(logoUrl, logo, DisplayOptions.plainOptions);
									}
									ImageView adLogo = (ImageView)contentRoot.findViewById(R.id.iv_adlogo);
									ImageView baiduLogo = (ImageView)contentRoot.findViewById(R.id.iv_baidulogo);
									String baiduLogoUrl = na.getBaiduLogoUrl();
									if (StringUtils.isEmpty(baiduLogoUrl)) {
										baiduLogo.setImageDrawable(null);
									} else {
										ImageLoader.getInstance().displayImage(baiduLogoUrl, baiduLogo, DisplayOptions.plainOptions);
									}
									String adLogoUrl = na.getAdLogoUrl();
									if (StringUtils.isEmpty(adLogoUrl)) {
										adLogo.setImageDrawable(null);
									} else {
										ImageLoader.getInstance().displayImage(adLogoUrl, adLogo, DisplayOptions.plainOptions);
									}
								}
								if (contentRoot != null) {
									contentView.addView(contentRoot);
									// The impression is recorded against the container, and clicks
									// on the whole container are passed on to the response so that
									// the SDK handles them.
									na.recordImpression(contentView);
									contentView.setOnClickListener(new View.OnClickListener() {
										
										@Override
										public void onClick(View arg0) {
											na.handleClick(arg0);
										}
									});
									contentView.setFocusable(true);
									if (l != null) {
										l.onLoaded();
									}
								}
							}
							
							@Override
							public void onNativeFail(NativeErrorCode arg0) {
								// 请求失败时销毁本次请求并恢复之前缓存的广告
								Object currentAd = adCache.get(position);
								// Normally currentAd is the BaiduNative this request stored. It is
								// destroyed and the earlier ad put back, so the cache points again
								// at what the container shows.
								if (currentAd != null && !currentAd.equals(oldAd)) {
									destroyAd(currentAd);
								}
								if (oldAd != null) {
									adCache.put(position, oldAd);
								}
							}
						});
						
						// Storing the request object means a later load or destroyAll can destroy
						// it even if it never returns.
						adCache.put(position, ba);
						
						RequestParameters requestParameters = new RequestParameters.Builder()
								.downloadAppConfirmPolicy(RequestParameters.DOWNLOAD_APP_CONFIRM_ONLY_MOBILE)
								.build();
						
						ba.makeRequest(requestParameters);
						
						find = true;
					} else if (ad.getProviderid() == 4) {//悟空
						BaiduNativeAdPlacement bn = new BaiduNativeAdPlacement();
						bn.setApId(ad.getAppplaceid());
						// The view comes from the SDK's manager for this placement id. The
						// drawable argument is the one passed to getBaiduNativeH5AdView. The view
						// is not stored in adCache, so destroyAd and destroyAll never reach it.
						final BaiduNativeH5AdView baiduNativeH5AdView = BaiduNativeH5AdViewManager.getInstance()
								.getBaiduNativeH5AdView(context, bn , R.drawable.not);
						baiduNativeH5AdView.setEventListener(new BaiduNativeH5AdView.BaiduNativeH5EventListner() {
							
							@Override
							public void onAdShow() {
								
							}
							
							@Override
							public void onAdFail(String arg0) {
								
							}
							
							@Override
							public void onAdDataLoaded() {
								// Whatever is cached for this position, from any provider, is
								// destroyed before the H5 view replaces it.
								Object oldAd = adCache.get(position);
								if (oldAd != null) {
									destroyAd(oldAd);
								}
								if (contentView.getChildCount() > 0) {
									contentView.removeAllViews();
								}
								if (contentView.getVisibility() != View.VISIBLE) {
									contentView.setVisibility(View.VISIBLE);
								}
								contentView.setClickable(true);
								contentView.setFocusable(true);
								contentView.addView(baiduNativeH5AdView);
								if (l != null) {
									l.onLoaded();
								}
							}
							
							@Override
							public void onAdClick() {
								
							}
						});
						// Width is the shorter screen side minus 30dp. Height is width / 7 for
						// info 0, and width * 2 / 5 for every other value. Example: a width of
						// 1050 gives 150, or 420.
						int wid = ScreenUtils.getShorterSide() - AppUtil.dpToPx(30f);
						int ht = 0;
						if (ad.getInfo() == 0) {
							ht = (int) (wid / 7.f);
						} else {
							ht = (int) (wid * 2 / 5.f);
						}
						// Layout params are built for the container's own type so that centering
						// takes effect. A container of any other type leaves the view's layout
						// params unset.
						if (contentView instanceof RelativeLayout) {
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wid, ht);
							lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
							baiduNativeH5AdView.setLayoutParams(lp);
						} else if (contentView instanceof LinearLayout) {
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wid, ht);
							lp.gravity = Gravity.CENTER_HORIZONTAL;
							baiduNativeH5AdView.setLayoutParams(lp);
						} else if (contentView instanceof FrameLayout) {
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wid, ht);
							lp.gravity = Gravity.CENTER_HORIZONTAL;
							baiduNativeH5AdView.setLayoutParams(lp);
						}
						// The same size is sent with the request so the H5 content matches the
						// slot.
						RequestParameters adParams = new RequestParameters.Builder().setWidth(wid).setHeight(ht).build();
						baiduNativeH5AdView.makeRequest(adParams);
						// The impression is recorded as soon as the request is made, before any
						// data has loaded.
						baiduNativeH5AdView.recordImpression();
						find = true;
					} else if (ad.getProviderid() == 5) {
						// Captured before adCache is overwritten with the new banner, in the same
						// way as for provider 1.
						final Object oldAd = adCache.get(position);
						UnifiedBannerView adView = new UnifiedBannerView(context, AppUtil.extractAppPart(ad.getAppplaceid()), new UnifiedBannerADListener() {
							
							@Override
							public void onNoAD(AdError arg0) {
								// 请求失败时销毁本次请求并恢复之前缓存的广告
								Object currentAd = adCache.get(position);
								if (currentAd != null && !currentAd.equals(oldAd)) {
									destroyAd(currentAd);
								}
								if (oldAd != null) {
									adCache.put(position, oldAd);
								}
							}
							
							@Override
							public void onADReceive() {
								Object currentAd = adCache.get(position);
								// The view is placed only when the cache still holds an ad other
								// than the one present when the request started. Whatever is
								// cached under position at callback time is the one cast and
								// added.
								if (currentAd != null && !currentAd.equals(oldAd)) {
									if (oldAd != null) {
										destroyAd(oldAd);
									}
									if (contentView.getChildCount() > 0) {
										contentView.removeAllViews();
									}
									if (contentView.getVisibility() != View.VISIBLE) {
										contentView.setVisibility(View.VISIBLE);
									}
									contentView.setClickable(true);
									contentView.setFocusable(true);
									// The banner spans the shorter screen side, with height
									// rounded from width / 6.4. A 1080 width gives 168.75, rounded
									// to 169.
									int wid = ScreenUtils.getShorterSide();
									int ht = Math.round(wid / 6.4f);
									// In a RelativeLayout the banner is centered horizontally
									// only. Linear and frame containers also pin it to the bottom.
									// For other container types nothing is added, but onLoaded
									// still fires.
									if (contentView instanceof RelativeLayout) {
										RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wid, ht);
										lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
										contentView.addView((UnifiedBannerView)currentAd, lp);
									} else if (contentView instanceof LinearLayout) {
										LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wid, ht);
										lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
										contentView.addView((UnifiedBannerView)currentAd, lp);
									} else if (contentView instanceof FrameLayout) {
										FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wid, ht);
										lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
										contentView.addView((UnifiedBannerView)currentAd, lp);
									}
									if (l != null) {
										l.onLoaded();
									}
								}
							}
							
							@Override
							public void onADOpenOverlay() {
								
							}
							
							@Override
							public void onADLeftApplication() {
								
							}
							
							@Override
							public void onADExposure() {
								
							}
							
							@Override
							public void onADClosed() {
								// As for provider 2, the container is hidden only if it held
								// children, and close is always forwarded.
								if (contentView.getChildCount() > 0) {
									contentView.removeAllViews();
									contentView.setVisibility(View.GONE);
								}
								if (l != null) {
									l.close();
								}
							}
							
							@Override
							public void onADClicked() {
								
							}
							
							@Override
							public void onADCloseOverlay() {
								
							}
						});
						// Cached before loadAD so that onADReceive and onNoAD can tell this banner
						// from oldAd.
						adCache.put(position, adView);
						adView.loadAD();
						find = true;
					}
				}
				// Only a tried entry with a known provider ends the search. An entry that passes
				// the roll but has an unknown id lets the loop go on.
				if (find) {
					break;
				}
			}
		}
	}
	
	/**
	 * Destroys each cached ad by walking the cache by index and key. Entries stay in adCache
	 * afterward, and loadTimes is untouched.
	 */
	public void destroyAll() {
		for (int i = 0; i < adCache.size(); i++) {
			Object oldAd = adCache.get(adCache.keyAt(i));
			destroyAd(oldAd);
		}
	}
	
	/**
	 * Releases a cached ad by its concrete type. Null and any other type are ignored.
	 */
	public final void destroyAd(Object ad) {
		if (ad instanceof NativeExpressADView) {
			((NativeExpressADView)ad).destroy();
		} else if(ad instanceof BaiduNative) {
			((BaiduNative)ad).destroy();
		} else if (ad instanceof UnifiedBannerView) {
			((UnifiedBannerView)ad).destroy();
		}
	}

	/**
	 * 2 * 60 * 1000 = 120000 ms, the minimum gap between loads for one position in
	 * loadByTimeInterval.
	 */
	private final long loadTimeLimit = 2 * 60 * 1000;
}
