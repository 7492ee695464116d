/*
 * Sets or clears the secret flag on every selected book as a SelectionTask. Regular records update
 * themselves through updateSecret; local and web books are written through LocalBookDao or
 * WebPageManager by numeric id, and the record's flag is set only after that write returns. When
 * secret books are hidden, onSuccess then drops the selection from the in-memory shelf.
 */
package app.bookshelf;

import app.chapter.LocalBookDao;
import app.common2.AppUtil;
import app.download.BookshelfManager.ShelfEntry;
import app.download.SettingsStore;
import app.download.WebPageManager;

import java.util.List;

public class SecretToggleTask extends BookshelfController.SelectionTask {

    private final boolean targetSecret;
    private final BookshelfController controller;

    public SecretToggleTask(BookshelfController controller, boolean targetSecret) {
        // SelectionTask is an inner class, so the controller must be its enclosing instance.
        controller.super();
        this.controller = controller;
        this.targetSecret = targetSecret;
    }

    @Override
    public void onSuccess() {
        if (controller.bookshelf == null || controller.selectedBooks == null) {
            return;
        }

        // Only when SettingsStore hides secret books is the selection removed from the shelf, with
        // a toast if any entry was removed.
        if (!SettingsStore.isSecretHidden()) {
            return;
        }

        int removed = controller.bookshelf
                .remove(controller.selectedBooks.getAll());
        if (removed > 0) {
            AppUtil.showToast(controller.context, "私密模式下，私密书籍已经被隐藏了");
        }
    }

    @Override
    public void applyBookRecords(List<ShelfEntry> books, List<ShelfEntry> localBooks, List<ShelfEntry> webBooks) {
        if (books.size() > 0) {
            for (ShelfEntry book : books) {
                if (book.record == null) {
                    continue;
                }

                // Records already in the target state are skipped, here and in the two loops
                // below, so no write is made for them.
                if (book.record.getSecret() == targetSecret) {
                    continue;
                }

                book.record.updateSecret(targetSecret);
            }
        }
        if (localBooks.size() > 0) {
            for (ShelfEntry book : localBooks) {
                if (book.record == null) {
                    continue;
                }

                if (book.record.getSecret() == targetSecret) {
                    continue;
                }

                try {
                    // A non-numeric id throws here before any write, so that book keeps its flag.
                    int bookId = Integer.valueOf(book.record.getId());
                    LocalBookDao.getInstance().setSecret(bookId, targetSecret);
                    book.record.setSecret(targetSecret);
                } catch (Exception e) {
                    // books whose id is not numeric are skipped
                }
            }
        }
        if (webBooks.size() > 0) {
            for (ShelfEntry book : webBooks) {
                if (book.record == null) {
                    continue;
                }

                if (book.record.getSecret() == targetSecret) {
                    continue;
                }

                try {
                    int bookId = Integer.valueOf(book.record.getId());
                    WebPageManager.getInstance().setSecret(bookId, targetSecret);
                    book.record.setSecret(targetSecret);
                } catch (Exception e) {
                    // pages whose id is not numeric are skipped
                }
            }
        }
    }
}
