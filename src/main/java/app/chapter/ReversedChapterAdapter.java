/*
 * Mirrors positions over the popup's chapters: with 10 chapters, position 0 shows chapter 9 and
 * reports item id 9, the original index.
 */
package app.chapter;

/**
 * Chapter adapter that lists the chapters in reverse order.
 */
public class ReversedChapterAdapter extends ChapterBookmarkPopup.ChapterAdapter {
	public Object getItem(int position) {
		int count = getCount();
		if (position >=0 && position < count) {
			
			return popup.chapters.get(count - 1 - position);
		}
		
		return null;
	}

	public long getItemId(int position) {
		return getCount() - 1 - position;
	}
	
	public final ChapterBookmarkPopup popup;
	
	public ReversedChapterAdapter(ChapterBookmarkPopup popup) {
		// The qualified super call supplies popup as the inner parent class's enclosing instance.
		popup.super();
		this.popup = popup;
	}
}
