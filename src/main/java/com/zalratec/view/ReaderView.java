/*
 * Contract for a reader view that displays one chapter layout and the current page within it.
 * Callers supply the chapter with setChapter, move with goToPage or the turn methods, and register
 * listeners for menu requests and page changes. The PageController receives requests to move to an
 * adjacent page.
 */
package com.zalratec.view;

import com.zalratec.activity.readview.BaseReadViewActivity;
import com.zalratec.utils.ChapterPageFactory;

import app.util.PageRenderer;

public interface ReaderView {
    enum EventType {
        NEXT_PAGE,
        PRE_PAGE,
        JUMP_PAGE
    }

    /**
     * VerticalReaderView calls nextPage after a pull-up at the list end and prevPage after a
     * pull-down at the top.
     */
    interface PageController {
        public void nextPage();
        public void prevPage();
    }

    public void setMenuRequestListener(BaseReadViewActivity.OnMenuRequestListener listener);

    public void setOnPageChangedListener(BaseReadViewActivity.PageChangeListener listener);

    public void setPageController(PageController controller);

    public boolean turnToNextPage();

    public boolean turnToPrevPage();

    public void goToPage(int pageIdx, EventType eventType);

    public void setChapter(ChapterPageFactory.ChapterLayout chapter, int totalChapter);

    public void prevChapter();

    public void reset();

    public void destory();

    public void relayout();

    public void refreshView();

    public ChapterPageFactory.ChapterLayout getCurChapter();

    public int getCurPageIdx();

    public PageRenderer getDrawHelper();

    public int getTotalChapterNum();

    public int getTotalPageNum();
}
