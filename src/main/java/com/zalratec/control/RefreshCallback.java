/*
 * Handles the book-info result of ContentManager.refreshChapterList as a non-initial load, so
 * success only updates the list and chapterIndex through the superclass. With loadNext set it then
 * opens the following chapter, or reports that all chapters are loaded. Any non-zero error goes to
 * onFailure, which ends loading and shows a message chosen by the error code.
 */
package com.zalratec.control;

import com.zalratec.modal.Book;
import com.shuqi.contq4.R;

public class RefreshCallback extends ContentManager.BookInfoCallback {
    public final boolean loadNext;
    public final ContentManager outer;

    public RefreshCallback(ContentManager contentManager, boolean isFirst, boolean isLoadNext) {
        // BookInfoCallback is an inner class, so its constructor needs the manager as enclosing
        // instance.
        contentManager.super(isFirst);
        outer = contentManager;
        this.loadNext = isLoadNext;
    }

    @Override
    public void onSuccess(Book.BookInfo bookInfo, boolean newBook, int err) {
        if (err != 0) {
            onFailure(err);
            return;
        }
        super.onSuccess(bookInfo, newBook, err);

        if (!loadNext) {
            if (outer.listener != null) {
                outer.listener.onLoadEnd();
            }
            return;
        }

        // With chapterIndex 9, 12 chapters opens chapter 10, while 10 chapters reports that all
        // are loaded.
        if (outer.getChapterIndex() + 1 < outer.getChapterCount()) {
            outer.loadChapter(outer.getChapterIndex() + 1);
        } else {
            if (outer.listener != null) {
                outer.listener.onLoadEnd();
                outer.listener.onAllChaptersLoaded();
            }
        }
    }

    @Override
    public void onFailure(int err) {
        if (outer.listener == null) {
            return;
        }
        outer.listener.onLoadEnd();
        // Error 1 shows the network message, 7 shows nothing, and any other code shows the server
        // message.
        if (err == 1) {
            outer.listener.showMessage(outer.context.getString(R.string.err_net_load_newest_chapter));
        } else if (err != 7) {
            outer.listener.showMessage(outer.context.getString(R.string.err_server_load_newest_chapter));
        }
    }
}
