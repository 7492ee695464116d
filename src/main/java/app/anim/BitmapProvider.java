/*
 * Caches one RGB_565 bitmap per PageIndex slot, indexed by the slot's ordinal, and asks the view
 * to render into a slot only when the chapter or page that slot should show differs from what it
 * last drew. What a slot should show comes from the view's curChapter, pendingChapter and
 * curPageIdx, so those must be current before getBitmap is called. After a page turn, shift
 * rotates the slots so pages already drawn are reused. reset forces redraws, and setSize or
 * recycle free the bitmaps, which getBitmap recreates lazily.
 */
package app.anim;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.zalratec.utils.ChapterPageFactory;
import com.zalratec.view.HorizontalReaderView;

import app.util.ScreenUtils;

/**
 * 翻页用的页面位图缓存: previous/current/next 三个位置各一张位图,
 * 记录每张位图画的是哪一章的哪一页, 页面变了才重新绘制.
 */
public class BitmapProvider {

    public final HorizontalReaderView view;

    public final Bitmap[] bitmaps = new Bitmap[3];
    // 每个位置当前所画的章节和页码
    public final ChapterPageFactory.ChapterLayout[] chapters = new ChapterPageFactory.ChapterLayout[3];
    /**
     * reset sets every entry to -1 along with a null chapter; the null chapter alone is enough to
     * make getBitmap redraw.
     */
    public final int[] pages = new int[3];

    public int width;
    public int height;

    public BitmapProvider(HorizontalReaderView view) {
        this.view = view;
        reset();
    }

    public Bitmap getBitmap(HorizontalReaderView.PageIndex index) {
        int slot = index.ordinal();
        if (bitmaps[slot] == null) {
            // The size falls back to the view's size, then to the real display size when the view
            // has not been laid out yet.
            if (width <= 0 || height <= 0) {
                width = view.getWidth();
                height = view.getHeight();
                if (width <= 0 || height <= 0) {
                    DisplayMetrics dm = ScreenUtils.getRealDisplayMetrics();
                    width = dm.widthPixels;
                    height = dm.heightPixels;
                }
            }
            bitmaps[slot] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // A new bitmap holds nothing, so its record is cleared to force a render below.
            chapters[slot] = null;
        }

        ChapterPageFactory.ChapterLayout chapter = chapterOf(index);
        int page = pageOf(index);
        // A null chapter always renders. Example: a current slot recorded as chapter X page 3,
        // with the view still on X page 3, returns the bitmap without rendering.
        if (chapter == null || chapters[slot] != chapter || pages[slot] != page) {
            view.renderPage(bitmaps[slot], index);
            chapters[slot] = chapter;
            pages[slot] = page;
        }
        return bitmaps[slot];
    }

    /**
     * 翻页完成后轮换位置, 翻过去的页面位图得以继续使用.
     */
    public void shift(boolean forward) {
        // Forward: slot 0 takes slot 1's bitmap and record, slot 1 takes slot 2's, and slot 2 gets
        // slot 0's old bitmap. Backward runs the same rotation the other way.
        if (forward) {
            rotate(0, 1, 2);
        } else {
            rotate(2, 1, 0);
        }
    }

    // a <- b <- c, c 取 a 原来的位图
    private void rotate(int a, int b, int c) {
        // Each bitmap moves with its chapter/page record, so getBitmap redraws a reused bitmap
        // only when its record no longer matches.
        Bitmap bitmap = bitmaps[a];
        ChapterPageFactory.ChapterLayout chapter = chapters[a];
        int page = pages[a];
        bitmaps[a] = bitmaps[b];
        chapters[a] = chapters[b];
        pages[a] = pages[b];
        bitmaps[b] = bitmaps[c];
        chapters[b] = chapters[c];
        pages[b] = pages[c];
        bitmaps[c] = bitmap;
        chapters[c] = chapter;
        pages[c] = page;
    }

    /**
     * 内容或排版变化后, 所有位图都要重画.
     */
    public void reset() {
        for (int i = 0; i < chapters.length; i++) {
            chapters[i] = null;
            pages[i] = -1;
        }
    }

    public void setSize(int w, int h) {
        // New bitmaps are not created here; getBitmap creates them lazily at the new size.
        if (w == width && h == height) {
            return;
        }
        width = w;
        height = h;
        recycle();
    }

    public void recycle() {
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] != null) {
                bitmaps[i].recycle();
                bitmaps[i] = null;
            }
        }
        reset();
    }

    private ChapterPageFactory.ChapterLayout chapterOf(HorizontalReaderView.PageIndex index) {
        if (index != HorizontalReaderView.PageIndex.current && view.pendingChapter != null) {
            return view.pendingChapter;
        }
        return view.curChapter;
    }

    /**
     * With a pending chapter, previous is its last page and next its first; 12 pages give 11 and
     * 0. Otherwise curPageIdx 4 gives 3 and 5.
     */
    private int pageOf(HorizontalReaderView.PageIndex index) {
        ChapterPageFactory.ChapterLayout pending = view.pendingChapter;
        switch (index) {
            case previous:
                return pending != null ? pending.getPageCount() - 1 : view.curPageIdx - 1;
            case next:
                return pending != null ? 0 : view.curPageIdx + 1;
            default:
                return view.curPageIdx;
        }
    }
}
