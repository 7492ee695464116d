/*
 * Moves the selected regular books to another shelf area: the background step writes the new area
 * into each record, then onSuccess moves the entries in the in-memory shelf and shows a toast when
 * move reports fewer moved than were selected.
 */
package app.bookshelf;

import app.common2.AppUtil;
import app.download.BookshelfManager.ShelfEntry;

import java.util.List;

public class MoveToShelfTask extends BookshelfController.SelectionTask {

    private final BookshelfController controller;
    private final int targetArea;

    public MoveToShelfTask(BookshelfController controller, int targetArea) {
        // Qualified superclass call: SelectionTask is an inner class, so it needs the controller
        // as its enclosing instance.
        controller.super();
        this.controller = controller;
        this.targetArea = targetArea;
    }

    @Override
    public void onSuccess() {
        if (controller.bookshelf == null || controller.selectedBooks == null) {
            return;
        }

        int moved = controller.bookshelf.move(controller.selectedBooks.getAll(), targetArea);
        if (moved < controller.selectedBooks.size()) {
            AppUtil.showToast(controller.context, "本地书籍或网页收藏不能移动到其他目录");
        }
    }

    @Override
    public void applyBookRecords(List<ShelfEntry> books, List<ShelfEntry> localBooks, List<ShelfEntry> webBooks) {
        for (ShelfEntry book : books) {
            if (book.record == null) {
                continue;
            }

            int targetFlags = book.record.getBookshelfArea();
            if (targetFlags == targetArea) {
                continue;
            }

            book.record.updateBookshelfArea(targetArea);
        }
    }
}
