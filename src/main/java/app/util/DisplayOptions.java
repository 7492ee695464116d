/*
 * Three shared Universal Image Loader option sets for book covers, avatars and plain images, plus
 * a helper that computes the memory-cache key the loader would use for a given view and URI. The
 * option sets differ only in their placeholder drawables and in whether disk caching is on. All
 * three decode as RGB_565, which uses two bytes per pixel and no alpha. buildCacheKey repeats the
 * loader's own sizing step, so a caller can look up or evict the bitmap cached for that view.
 */
package app.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.shuqi.contq4.R;

/**
 * ImageLoader相关的Option集合。
 */
public class DisplayOptions {

	/**
	 * Covers show a loading image while fetching and fall back to no_cover both for an empty URI
	 * and for a failed load or decode.
	 */
	public static DisplayImageOptions coverOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loading_img)
			// 设置图片下载期间显示的图片
			.showImageForEmptyUri(R.drawable.no_cover)
			// 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.no_cover)
			// 设置图片加载或解码过程中发生错误显示的图片
			.cacheInMemory(true)
			// 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true)
			// 设置下载的图片是否缓存在SD卡中
			.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
			.build(); // 构建完成

	/**
	 * Avatars use default_head in all three states, so a missing or broken avatar looks the same
	 * as one still loading.
	 */
	public static DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.default_head)
			// 设置图片下载期间显示的图片
			.showImageForEmptyUri(R.drawable.default_head)
			// 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.default_head)
			// 设置图片加载或解码过程中发生错误显示的图片
			.cacheInMemory(true)
			// 设置下载的图片是否缓存在内存中
			.cacheOnDisk(true)
			// 设置下载的图片是否缓存在SD卡中
			.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
			.build(); // 构建完成

	/**
	 * Kept in memory only, so these images are fetched again once evicted from the memory cache.
	 */
	public static DisplayImageOptions plainOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.not) // 设置图片下载期间显示的图片
			.showImageForEmptyUri(R.drawable.not) // 设置图片Uri为空或是错误的时候显示的图片
			.showImageOnFail(R.drawable.not) // 设置图片加载或解码过程中发生错误显示的图片
			.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
			.cacheOnDisk(false) // 设置下载的图片是否缓存在SD卡中
			.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
			.build(); // 构建完成

	/**
	 * The view's target size is capped at the screen's shorter and longer sides, and the URI is
	 * combined with that size into the key format the library's memory cache uses.
	 */
	public static String buildCacheKey(ImageView view, String data) {
		int screenW = ScreenUtils.getShorterSide();
		int screenH = ScreenUtils.getLongerSide();
		ImageSize imageSize = new ImageSize(screenW, screenH);
		ImageViewAware imageAware = new ImageViewAware(view) {

		};
		ImageSize targetSize = ImageSizeUtils.defineTargetSizeForView(
				imageAware, imageSize);
		String memoryCacheKey = MemoryCacheUtils.generateKey(data, targetSize);
		return memoryCacheKey;
	}

}
