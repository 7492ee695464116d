/*
 * Fetches JSON from the book server through UrlManager-built URLs and HttpUtils, and maps the
 * responses into book metadata, chapter lists, suggestions, search results and source lists. The
 * loader factories return ValueLoader objects that store the raw response text in params[0], so a
 * retry parses the stored text instead of fetching again. The intro and chapter-list paths share
 * parseBookInfo, parseBookSource and parseChapterList, and keep their results in BookCacheManager.
 * syncBookshelf merges server update state back into cached metadata and bookshelf read records.
 * Chapter text comes from BookPageParser, with a thread race across reserve sources and a fallback
 * list of alternative links when a page fails.
 */
package app.selmerex;

import com.zalratec.modal.Book;
import com.zalratec.modal.Book.BookInfo;
import com.zalratec.modal.Book.BookMeta;
import com.zalratec.modal.Book.ChapterContent;
import com.zalratec.modal.Book.ChapterMeta;
import com.zalratec.modal.BookIntroData;
import com.zalratec.modal.CacheNode;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.DBReadRecord;
import com.zalratec.modal.SuggestBooks.SuggestBook;
import com.zalratec.view.SourceListDialog;

import app.config.UrlManager;
import app.download.BookCacheManager;
import app.download.BookMetaCache;
import app.download.BookshelfManager;
import app.download.SearchController;
import app.log.LogHelper;
import app.network.HttpUtils;
import app.util.ChapterNumbers;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * searchNovel and loadChapterList report results as integer codes: 0 for success, 1 for an empty
 * response, 2 for a nonzero server errno or unusable metadata, and 4 for an exception. The loaders
 * return null instead of throwing, and downloadChapterContent uses its own set of codes.
 */
public class BookRemoteApi extends CallbackTypes
{
    public static final String TAG = BookRemoteApi.class.getName();
    /**
     * Created lazily on the first getInstance call and reused after that. The field is public and
     * not final, so other code can also assign it directly.
     */
    public static BookRemoteApi instance = null;
    public static BookRemoteApi getInstance()
    {
        if(instance == null)
            instance = new BookRemoteApi();
        return instance;
    }

    /**
     * The loader parses into the cached DBBookMeta for bookId when one exists, and into a new one
     * otherwise. Fields the response does not carry therefore keep their cached values, and
     * putBookMeta stores the result.
     */
    public ValueLoader<CacheNode[], BookIntroData> newBookIntroParser(final String bookId)
    {
        return new ValueLoader<CacheNode[], BookIntroData>()
        {
            @Override
            public BookIntroData load(CacheNode[] params, String url)
            {
                try
                {
                    // Read before the request so that it can serve as a fallback when the server
                    // returns nothing.
                    DBBookMeta bookMeta = BookCacheManager.getInstance().getBookMeta(bookId);
                    String bookIntro;
                    // params is a one-slot cache owned by the caller and must have at least one
                    // element. A null slot means nothing has been fetched yet for this load.
                    if(params[0] == null)
                    {
                        bookIntro = HttpUtils.fetchTextOrNull(url);
                        if(StringUtils.isEmpty(bookIntro))
                        {
                            // With no response and no cached metadata there is nothing to show, so
                            // the result is null. Otherwise the cached metadata is returned alone,
                            // without any parsing.
                            if(bookMeta == null)
                                return null;
                            BookIntroData cachedIntroData = new BookIntroData();
                            cachedIntroData.mBookMeta = bookMeta;
                            return cachedIntroData;
                        }
                        // 缓存下来，重试的时候不需要再请求一遍
                        params[0] = new CacheNode(bookIntro);
                    }
                    else
                        bookIntro = params[0].data;

                    BookIntroData bookIntroData = new BookIntroData();
                    bookIntroData.mBookMeta = bookMeta;
                    if(bookIntroData.mBookMeta == null)
                        bookIntroData.mBookMeta = new DBBookMeta();
                    parseBookInfo(bookIntroData.mBookMeta, new JSONObject(bookIntro));
                    // When the server errno is nonzero, parseBookInfo leaves the meta untouched,
                    // so this check then depends only on what the cache already held. An invalid
                    // result is not stored and falls through to null.
                    if(bookIntroData.mBookMeta.isValid())
                    {
                        // 缓存书籍元数据
                        BookCacheManager.getInstance().putBookMeta(bookId, bookIntroData.mBookMeta);
                        return bookIntroData;
                    }
                }
                catch(Exception e)
                {
                    // The text stored in params[0] stays in place, so a retry reparses the same
                    // response.
                    LogHelper.error(TAG, e.getMessage());
                }
                return null;
            }
        };
    }

    /**
     * Sends a collect request for bookId and discards the response body. A null result and an
     * exception are both only logged with the URL, so the caller never learns whether the request
     * failed.
     */
    public void collectBook(String bookId)
    {
        String url = UrlManager.getInstance().getUrlWithParams("BOOKCOLLECT_URL_ME", bookId);
        try
        {
            String collectLayout = HttpUtils.fetchText(url);
            if(collectLayout == null)
                LogHelper.error(TAG, "get fail:" + url);
        }
        catch(Exception e)
        {
            LogHelper.error(TAG, "get fail:" + url);
        }
    }

    /**
     * Returns a loader that turns a suggestion response into a list of SuggestBook. The result is
     * null for an empty response, a nonzero errno, a missing or empty data array, or any
     * exception. Entries that fail isValid are dropped, so the list can be empty but is never null
     * once data has items.
     */
    public ValueLoader<CacheNode[], ArrayList<SuggestBook>> newSuggestParser()
    {
        return new ValueLoader<CacheNode[], ArrayList<SuggestBook>>()
        {
            @Override
            public ArrayList<SuggestBook> load(CacheNode[] params, String url)
            {
                try
                {
                    String suggestText;
                    if(params[0] == null)
                    {
                        suggestText = HttpUtils.fetchTextOrNull(url);
                        if(StringUtils.isEmpty(suggestText))
                            return null;
                        // 缓存下来，重试的时候不需要再请求一遍
                        params[0] = new CacheNode(suggestText);
                    }
                    else
                        suggestText = params[0].data;

                    JSONObject jsonBooks = new JSONObject(suggestText);
                    if(jsonBooks.optInt("errno") != 0)
                        return null;
                    JSONArray jsonBookArray = jsonBooks.optJSONArray("data");
                    if(jsonBookArray == null || jsonBookArray.length() == 0)
                        return null;

                    ArrayList<SuggestBook> suggestBooks = new ArrayList<>(jsonBookArray.length());
                    for(int i = 0; i < jsonBookArray.length(); ++i)
                    {
                        // An element that is not an object makes getJSONObject throw. The catch
                        // then discards the whole list and returns null.
                        JSONObject jsonBook = jsonBookArray.getJSONObject(i);
                        SuggestBook suggestBook = new SuggestBook();
                        suggestBook.setName(jsonBook.optString("name"));
                        suggestBook.setId(jsonBook.optString("bid"), "ME");
                        suggestBook.setClazz(jsonBook.optString("classify"));
                        suggestBook.setCover(jsonBook.optString("cover"));
                        suggestBook.setDesc(jsonBook.optString("intro"));
                        suggestBook.setStatus(jsonBook.optInt("status"));
                        if(suggestBook.isValid())
                            suggestBooks.add(suggestBook);
                    }
                    return suggestBooks;
                }
                catch(Exception e)
                {
                    LogHelper.error(TAG, e.getMessage());
                }
                return null;
            }
        };
    }

    /**
     * Copies the booksource object of a response into bookMeta: the display fields of the current
     * source plus its sid. Without a booksource object, bookMeta is left untouched. Keys missing
     * inside booksource are written as 0 or an empty string, because optInt and optString supply
     * those defaults.
     */
    public final void parseBookSource(DBBookMeta bookMeta, JSONObject jsonBookMeta) throws JSONException
    {
        JSONObject jsonBookSource = jsonBookMeta.optJSONObject("booksource");
        if(jsonBookSource == null)
            return;

        // 当前源呈现信息
        bookMeta.setStatus(jsonBookSource.optInt("status"));
        bookMeta.setSiteUpdatetime(jsonBookSource.optInt("lastupdatetime"));
        bookMeta.setSiteChn(jsonBookSource.optInt("chn"));
        bookMeta.setSiteLastChapter(jsonBookSource.optString("lastchaptertitle"));

        // 当前源在线数据
        bookMeta.setSid(jsonBookSource.optString("sid"));
    }

    /**
     * Sends the default source of every qualifying read record in one form post, then merges the
     * returned per-book update state into cached metadata and read records. A record qualifies
     * only if cached metadata exists and has a non-empty default sid. If no record qualifies, no
     * request is made.
     */
    public void syncBookshelf(List<DBReadRecord> localReadRecords)
    {
        try
        {
            // Each key is the plain concatenation of the id and the meta's current sid, for
            // example "b1" and "s2" give "b1s2". The current sid can differ from the default sid
            // that is sent. Later, only server entries whose key is in this set get their metadata
            // updated.
            HashSet<String> localBookIdsHasBooks = new HashSet<>();
            HashMap<String, String> form = new HashMap<>();
            JSONArray bookArray = new JSONArray();
            for(DBReadRecord readRecord : localReadRecords)
            {
                DBBookMeta bookMeta = BookCacheManager.getInstance().getBookMeta(readRecord.getId());
                if(bookMeta == null)
                    continue;

                // 获取默认源
                String sid = bookMeta.getDefaultSid();
                if(StringUtils.isEmpty(sid))
                    continue;
                localBookIdsHasBooks.add(bookMeta.getId() + bookMeta.getSid());

                JSONObject jsonBook = new JSONObject();
                // A failed put skips only this book; the rest of the batch is still sent.
                try
                {
                    jsonBook.put("bid", readRecord.getId());
                    jsonBook.put("sid", sid);
                    bookArray.put(jsonBook);
                }
                catch(JSONException e)
                {
                    LogHelper.error(TAG, e.getMessage());
                }
            }

            if(bookArray.length() == 0)
                return;

            form.put("data", bookArray.toString());
            String bookText = HttpUtils.postForm(UrlManager.getInstance().getUrlWithParams("BOOKSHELF_URL_ME"), form);
            if(StringUtils.isEmpty(bookText))
                return;

            JSONObject jsonBooks = new JSONObject(bookText);
            if(jsonBooks.optInt("errno") != 0)
                return;

            // getJSONArray throws when data is missing. The outer catch then ends the whole merge.
            JSONArray jsonBookArray = jsonBooks.getJSONArray("data");
            if(jsonBookArray.length() == 0)
                return;

            boolean hasBooksRecentlyUpdated = false;
            for(int j = 0; j < jsonBookArray.length(); ++j)
            {
                JSONObject elem = jsonBookArray.optJSONObject(j);
                if(elem == null)
                    continue;
                String id = elem.optString("bid");
                boolean hasNewestBookContent = false;
                DBReadRecord readRecord = BookshelfManager.getInstance().getRecord(id);
                // Server entries for books that are no longer on the shelf, or are marked deleted,
                // are ignored.
                if(readRecord == null || readRecord.isDeleted())
                    continue;
                // 保存服务器返回的最新书籍元数据
                if(BookshelfManager.getInstance().hasRecord(id))
                {
                    DBBookMeta bookMeta = BookCacheManager.getInstance().getBookMeta(id);
                    if(bookMeta != null && localBookIdsHasBooks.contains(bookMeta.getId() + bookMeta.getSid()))
                    {
                        String bookSourceId = elem.optString("sid", null);
                        if(!StringUtils.isEmpty(bookSourceId))
                        {
                            // focusSite becomes true only when the local meta already has a sid
                            // and its stored site update time is newer than the server's. In that
                            // case the local chapter fields are kept.
                            boolean focusSite = false;
                            int updatetime = elem.optInt("lastupdatetime");
                            // When the local sid is empty, the server's sid is not applied at all.
                            // Only the status is updated and the chapter fields are compared.
                            if(!StringUtils.isEmpty(bookMeta.getSid()))
                            {
                                // 选中源发生变化（内容有修改）
                                bookMeta.setSid(bookSourceId);
                                // 选中源有更新
                                if(bookMeta.getSiteUpdatetime() > updatetime)
                                    focusSite = true;
                            }
                            // 书籍状态（完结or连载）
                            bookMeta.setStatus(elem.optInt("status"));
                            // hasNewestBookContent ends up true only when focusSite is false and
                            // the chapter key is unchanged. It also stays false for books whose
                            // metadata was not updated.
                            hasNewestBookContent = !focusSite;
                            if(!focusSite)
                            {
                                // 选中源没有更新，检查更新数据与本地是否有差异
                                String oldChapterTitle = bookMeta.getSiteChn() + bookMeta.getSiteLastChapter();
                                bookMeta.setSiteUpdatetime(updatetime);
                                bookMeta.setSiteChn(elem.optInt("chn"));
                                bookMeta.setSiteLastChapter(elem.optString("lastchaptertitle"));
                                // The key is the chapter number concatenated with the title. For
                                // example, an old value of chn 12 and title "X" gives "12X". If
                                // the server sends chn 13 with the same title, the new key is
                                // "13X", so the values differ and hasNewestBookContent becomes
                                // false.
                                hasNewestBookContent = oldChapterTitle.equals(bookMeta.getSiteChn() + bookMeta.getSiteLastChapter());
                            }
                            // Metadata is saved per book here, and the cache is flushed once after
                            // the loop.
                            BookCacheManager.getInstance().saveBookMeta(id, bookMeta);
                        }
                    }
                }
                // merge receives the server's lastupdatetime and a flag that is true when content
                // changed, when focusSite was set, or when no metadata was updated. The record is
                // saved only when merge returns true.
                if(readRecord.merge(elem.optInt("lastupdatetime"), !hasNewestBookContent))
                    readRecord.save();
                // Set for every entry that reaches this point, changed or not, so the flush runs
                // whenever at least one live shelf book was in the response.
                hasBooksRecentlyUpdated = true;
            }
            if(hasBooksRecentlyUpdated)
                BookCacheManager.getInstance().flush();
        }
        catch(Exception e)
        {
            // An exception stops the remaining entries. saveBookMeta has already run for earlier
            // entries, but the flush is skipped.
            LogHelper.error(TAG, "bookshelf：" + e.getMessage());
        }
    }

    /**
     * Fetches one page of search results for key and appends them to searchResult.results. The key
     * is URL-encoded, and type, page number and page size are passed as they are. An empty data
     * array returns 0 without touching complete, so the caller's previous value stays.
     */
    public int searchNovel(String type, String key, int pageNum, int pageSize, SearchController.SearchResult searchResult)
    {
        try
        {
            String searchResultText = HttpUtils.fetchTextOrNull(UrlManager.getInstance().getUrlWithParams("SEARCH_NOVEL_URL_ME", type, StringUtils.encodeUrl(key), pageNum, pageSize));
            if(StringUtils.isEmpty(searchResultText))
                return 1;

            JSONObject jsonSearchResult = new JSONObject(searchResultText);
            if(jsonSearchResult.optInt("errno") != 0)
                return 2;

            JSONArray jsonSearchArray = jsonSearchResult.getJSONArray("data");
            if(jsonSearchArray.length() == 0)
                return 0;

            // isend is read only when the page has items. A missing isend gives false.
            searchResult.complete = jsonSearchResult.optBoolean("isend");
            for(int i = 0; i < jsonSearchArray.length(); ++i)
            {
                // A non-object element throws and the method returns 4. Items appended earlier in
                // this page stay in results.
                JSONObject jsonBook = jsonSearchArray.getJSONObject(i);
                BookMeta bookMeta = new Book.BookMeta();

                bookMeta.setId(jsonBook.optString("bid"), "ME");
                bookMeta.name = jsonBook.optString("name");
                // Entries missing an id or a name are skipped silently rather than failing the
                // page.
                if(StringUtils.isEmpty(bookMeta.getId()) || StringUtils.isEmpty(bookMeta.name))
                    continue;

                bookMeta.author = jsonBook.optString("author");
                bookMeta.description = jsonBook.optString("intro");
                bookMeta.classify= jsonBook.optString("classify");
                bookMeta.cover = jsonBook.optString("cover");
                bookMeta.status = jsonBook.optInt("status");
                bookMeta.scount = jsonBook.optInt("scount");
                bookMeta.chn = jsonBook.optInt("chn");
                bookMeta.lastChapter = jsonBook.optString("lastchaptertitle");
                searchResult.results.add(bookMeta);
            }
        }
        catch(Exception e)
        {
            LogHelper.error(TAG, e.getMessage());
            return 4;
        }
        return 0;
    }

    /**
     * Returns a loader that parses a book list into a BookMetaResult, using the same fields as
     * searchNovel except scount. The result is null for an empty response, a nonzero errno, a
     * missing data array (getJSONArray throws), or a bad element. An empty array gives a result
     * with no books and isEnd taken from the response.
     */
    public ValueLoader<CacheNode[], BookMetaCache.BookMetaResult> newBookListParser()
    {
        return new ValueLoader<CacheNode[], BookMetaCache.BookMetaResult>()
        {
            @Override
            public BookMetaCache.BookMetaResult load(CacheNode[] params, String url)
            {
                try
                {
                    String listText;
                    if(params[0] == null)
                    {
                        listText = HttpUtils.fetchTextOrNull(url);
                        if(StringUtils.isEmpty(listText))
                            return null;
                        // 缓存下来，重试的时候不需要再请求一遍
                        params[0] = new CacheNode(listText);
                    }
                    else
                        listText = params[0].data;

                    JSONObject jsonBooks = new JSONObject(listText);
                    if(jsonBooks.optInt("errno") != 0)
                        return null;

                    BookMetaCache.BookMetaResult bookResult = new BookMetaCache.BookMetaResult();
                    bookResult.isEnd = jsonBooks.optBoolean("isend");
                    JSONArray jsonBookArray = jsonBooks.getJSONArray("data");
                    for(int i = 0; i < jsonBookArray.length(); ++i)
                    {
                        JSONObject jsonBook = jsonBookArray.getJSONObject(i);
                        Book.BookMeta bookMeta = new Book.BookMeta();

                        bookMeta.setId(jsonBook.optString("bid"), "ME");
                        bookMeta.name = jsonBook.optString("name");
                        if(StringUtils.isEmpty(bookMeta.getId()) || StringUtils.isEmpty(bookMeta.name))
                            continue;

                        bookMeta.author = jsonBook.optString("author");
                        bookMeta.description = jsonBook.optString("intro");
                        bookMeta.classify= jsonBook.optString("classify");
                        bookMeta.cover = jsonBook.optString("cover");
                        bookMeta.status = jsonBook.optInt("status");
                        bookMeta.chn = jsonBook.optInt("chn");
                        bookMeta.lastChapter = jsonBook.optString("lastchaptertitle");
                        bookResult.bookMetas.add(bookMeta);
                    }
                    return bookResult;
                }
                catch(Exception e)
                {
                    LogHelper.error(TAG, e.getMessage());
                }
                return null;
            }
        };
    }

    /**
     * Fills bookMeta from a book-intro response. A null object or a missing data object throws
     * JSONException with an empty message. A nonzero errno returns quietly and leaves bookMeta as
     * it was, so callers detect that case afterwards through isValid or the reserve sid. Each
     * string field is overwritten, with an empty string when the key is absent.
     */
    public final void parseBookInfo(DBBookMeta bookMeta, JSONObject jsonBook) throws JSONException
    {
        if(jsonBook == null)
            throw new JSONException("");
        if(jsonBook.optInt("errno") != 0)
            return;
        JSONObject jsonBookMeta = jsonBook.optJSONObject("data");
        if(jsonBookMeta == null)
            throw new JSONException("");

        bookMeta.setId(jsonBookMeta.optString("bid"), "ME");
        bookMeta.setName(jsonBookMeta.optString("name"));
        bookMeta.setAuthor(jsonBookMeta.optString("author"));
        bookMeta.setClassify(jsonBookMeta.optString("classify"));
        bookMeta.setDesc(jsonBookMeta.optString("intro"));
        bookMeta.setCover(jsonBookMeta.optString("cover"));
        bookMeta.setSiteName(jsonBookMeta.optString("sitename"));
        bookMeta.setTags(jsonBookMeta.optString("tags"));
        // 1/2/3备用源
        bookMeta.setReserve1sid(jsonBookMeta.optString("reserve1sid"));
        // Each reserve slot carries a source id, a chapter link and a chapter title.
        // ParallelFetch.fetchFromSources races the slots whose link is non-empty.
        bookMeta.setReserve1curl(jsonBookMeta.optString("reserve1curl"));
        bookMeta.setReserve1title(jsonBookMeta.optString("reserve1title"));

        bookMeta.setReserve2sid(jsonBookMeta.optString("reserve2sid"));
        bookMeta.setReserve2curl(jsonBookMeta.optString("reserve2curl"));
        bookMeta.setReserve2title(jsonBookMeta.optString("reserve2title"));

        bookMeta.setReserve3sid(jsonBookMeta.optString("reserve3sid"));
        bookMeta.setReserve3curl(jsonBookMeta.optString("reserve3curl"));
        bookMeta.setReserve3title(jsonBookMeta.optString("reserve3title"));

        // 更新一次源状态
        if(StringUtils.isEmpty(bookMeta.getSid()))
        {
            // These fields are copied only while no sid is set. Once a source is chosen, its state
            // written by parseBookSource or syncBookshelf is not overwritten by the intro's
            // values.
            bookMeta.setStatus(jsonBookMeta.optInt("status"));
            bookMeta.setSiteUpdatetime(jsonBookMeta.optInt("lastupdatetime"));
            bookMeta.setSiteChn(jsonBookMeta.optInt("chn"));
            bookMeta.setSiteLastChapter(jsonBookMeta.optString("lastchaptertitle"));
        }
    }

    /**
     * Returns a loader for the alternatives list. mask selects what is parsed: 7 fills
     * chapterItems from sites, 8 fills sourceItems from sources, 9 fills both, and any other value
     * gives an empty SourceResult. An array is used only when it has more than one element, so a
     * single-entry array leaves the field at its default.
     */
    public ValueLoader<CacheNode[], SourceListDialog.SourceResult> newSourceListParser(final int mask)
    {
        return new ValueLoader<CacheNode[], SourceListDialog.SourceResult>()
        {
            @Override
            public SourceListDialog.SourceResult load(CacheNode[] params, String url)
            {
                try
                {
                    String listText;
                    if(params[0] == null)
                    {
                        listText = HttpUtils.fetchTextOrNull(url);
                        if(StringUtils.isEmpty(listText))
                            return null;
                        // 缓存下来，重试的时候不需要再请求一遍
                        params[0] = new CacheNode(listText);
                    }
                    else
                        listText = params[0].data;

                    JSONObject jsonSources = new JSONObject(listText);
                    if(jsonSources.optInt("errno") != 0)
                        return null;

                    SourceListDialog.SourceResult result = new SourceListDialog.SourceResult();
                    if(mask == 7 || mask == 9)
                    {
                        JSONArray chapterArray = jsonSources.optJSONArray("sites");
                        if(chapterArray != null && chapterArray.length() > 1)
                        {
                            ArrayList<SourceListDialog.ChapterItem> chapterItems = new ArrayList<>(chapterArray.length());
                            for(int i = 0; i < chapterArray.length(); ++i)
                            {
                                JSONObject jsonChapter = chapterArray.optJSONObject(i);
                                // Null elements, chapter items that fail isValid, and source items
                                // without chapters are all skipped. This pattern repeats in the
                                // source loop below.
                                if(jsonChapter == null)
                                    continue;

                                SourceListDialog.ChapterItem item = new SourceListDialog.ChapterItem(jsonChapter.optString("cid"),
                                        jsonChapter.optString("cidx"), jsonChapter.optString("sitename"),
                                        jsonChapter.optString("title"), jsonChapter.optString("curl"));
                                if(item.isValid())
                                    chapterItems.add(item);
                            }
                            result.chapterItems = chapterItems;
                        }
                    }
                    if(mask == 8 || mask == 9)
                    {
                        JSONArray sourceArray = jsonSources.optJSONArray("sources");
                        if(sourceArray != null && sourceArray.length() > 1)
                        {
                            ArrayList<SourceListDialog.SourceItem> sourceItems = new ArrayList<>(sourceArray.length());
                            for(int i = 0; i < sourceArray.length(); ++i)
                            {
                                JSONObject jsonSource = sourceArray.optJSONObject(i);
                                if(jsonSource == null)
                                    continue;

                                SourceListDialog.SourceItem item = new SourceListDialog.SourceItem(jsonSource.optString("sid"),
                                        jsonSource.optString("sitename"), jsonSource.optString("lastchaptertitle"),
                                        jsonSource.optInt("chn"), jsonSource.optInt("lastupdatetime"));
                                if(item.hasChapters())
                                    sourceItems.add(item);
                            }
                            result.sourceItems = sourceItems;
                        }
                    }
                    return result;
                }
                catch(Exception e)
                {
                    LogHelper.error(TAG, e.getMessage());
                }
                return null;
            }
        };
    }

    /**
     * Replaces the chapters in chapterList with the chapters array of a response, then sets the
     * reading position, the only-newest flag and the last chapter index. getString throws on any
     * missing cid, cidx, title or curl. The list then keeps only the entries added before that
     * point, and the exception goes to the caller.
     */
    public final void parseChapterList(Book.ChapterList chapterList, JSONObject jsonChapters) throws JSONException
    {
        JSONArray jsonChapterArray = jsonChapters.getJSONArray("chapters");
        chapterList.mChapters.clear();
        for(int i = 0; i < jsonChapterArray.length(); ++i)
        {
            JSONObject jsonChapter = jsonChapterArray.getJSONObject(i);
            Book.ChapterMeta chapter = new Book.ChapterMeta();

            chapter.id = jsonChapter.getString("cid");
            chapter.cidx = jsonChapter.getString("cidx");
            chapter.title = jsonChapter.getString("title");
            chapter.url = jsonChapter.getString("curl");

            chapterList.mChapters.add(chapter);
            chapterList.chapterListMemSizePlus(chapter);
        }
        // A missing or JSON-null readingch gives -1. A present value must be numeric, or getInt
        // throws.
        chapterList.setReadingChn(jsonChapters.has("readingch") && !jsonChapters.isNull("readingch") ? jsonChapters.getInt("readingch") : -1);
        chapterList.setOnlyNewest(jsonChapters.optInt("only_newest") != 0);
        // When lastcidx is absent, the list's current last index is passed as the default, so it
        // stays unchanged.
        chapterList.setLastChapterIndex(jsonChapters.optString("lastcidx", chapterList.getLastChapterIndex()));
    }

    /**
     * Loads the chapter list for bookId into bookInfo. Without preferSource, it picks a source
     * from the book's reserves and races them when a second reserve exists. An http preferSource,
     * or a server updatelink, goes straight to BookPageParser.fetchChapterPage, whose code is
     * returned as is. Otherwise the response is parsed into a temporary BookInfo and merged with
     * mergeFromNewest.
     */
    public int loadChapterList(String bookId, String preferSource, int preferChapterIndex, String preferChapterTitle, String preferChapterUrl, String accelerateUrl, String baseUrl, final Book.BookInfo bookInfo)
    {
        try
        {
            ParallelFetch parallelFetch = null;
            // Stays empty unless the reader is on a different, non-http source. In that case that
            // sid is sent along with the preferred one.
            String realAccelerateTarget = "";
            // 没制定源 / 并发策略
            if(StringUtils.isEmpty(preferSource))
            {
                // 未获取到书籍元数据
                if(bookInfo.mBookMeta == null)
                    bookInfo.mBookMeta = new DBBookMeta();
                // An empty reserve1sid means the intro metadata was never loaded, so it is fetched
                // here. A response that still lacks reserve1sid returns 2.
                if(StringUtils.isEmpty(bookInfo.mBookMeta.getReserve1sid()))
                {
                    // 请求正文之前没有确定源以及最新章节，先从书籍介绍获取元数据
                    String introUrl = UrlManager.getInstance().getUrlWithParams("BOOKINTRO_URL_ME", bookId);
                    String bookIntro = HttpUtils.fetchTextOrNull(introUrl);
                    if(StringUtils.isEmpty(bookIntro))
                        return 1;
                    JSONObject jsonBookInfo = new JSONObject(bookIntro);
                    parseBookInfo(bookInfo.mBookMeta, jsonBookInfo);
                    if(StringUtils.isEmpty(bookInfo.mBookMeta.getReserve1sid()))
                        return 2;
                }
                DBBookMeta bookMeta = bookInfo.mBookMeta;
                // 没有备用源不走并发策略
                if(StringUtils.isEmpty(bookMeta.getReserve2sid()))
                    preferSource = bookMeta.getReserve1sid();
                else
                {
                    // 通过三源多线程抢正文，得到的首章更快
                    parallelFetch = ParallelFetch.fetchFromSources(bookMeta);
                    preferSource = parallelFetch.sourceId;
                }
            }
            else
            {
                // A sid starting with http is treated as a page link, and the server's list is
                // skipped.
                if(preferSource.startsWith("http"))
                    return BookPageParser.fetchChapterPage(bookInfo, preferSource, null, preferChapterIndex, preferChapterTitle, preferChapterUrl);

                // 正在阅读的源与指定源不同时，一并交给服务器
                if( StringUtils.isEmpty(preferChapterUrl) &&
                    preferChapterIndex != -1 &&
                    !StringUtils.isEmpty(preferChapterTitle) &&
                    bookInfo.mBookMeta != null )
                {
                    String readingSid = bookInfo.mBookMeta.getSid();
                    if( !StringUtils.isEmpty(readingSid) &&
                        !readingSid.startsWith("http") &&
                        !readingSid.equals(preferSource) )
                        realAccelerateTarget = readingSid;
                }
            }
            // The chapter URL is URL-encoded only when it is non-empty; an empty value is passed
            // as is.
            String url = UrlManager.getInstance().getUrlWithParams("CHAPTERLIST_URL_ME", bookId, preferSource, realAccelerateTarget, preferChapterIndex, StringUtils.encodeUrl(preferChapterTitle), StringUtils.isEmpty(preferChapterUrl) ? preferChapterUrl : StringUtils.encodeUrl(preferChapterUrl));
            String chapterListText = HttpUtils.fetchTextOrNull(url);
            if(StringUtils.isEmpty(chapterListText))
                return 1;

            JSONObject jsonChapters = new JSONObject(chapterListText);
            if(jsonChapters.optInt("errno") != 0)
                return 2;

            // 无法直接返回目录，服务器找内链解析正文返回
            String updateUrl = jsonChapters.optString("updatelink");
            // This path skips the merge and the caching of raced content below.
            if(!StringUtils.isEmpty(updateUrl))
                return BookPageParser.fetchChapterPage(bookInfo, updateUrl, preferSource, preferChapterIndex, preferChapterTitle, preferChapterUrl);

            // 先解析到临时对象，再合并到当前书籍信息
            BookInfo tmpBookInfo = new BookInfo();
            // Same reference as bookInfo's metadata. When that metadata is valid, the parse steps
            // below write straight into it.
            tmpBookInfo.mBookMeta = bookInfo.mBookMeta;
            if(tmpBookInfo.mBookMeta == null || !tmpBookInfo.mBookMeta.isValid())
            {
                // Cached metadata is used without an isValid check. Only a fresh intro fetch is
                // validated, returning 1 or 2 when it fails.
                tmpBookInfo.mBookMeta = BookCacheManager.getInstance().getBookMeta(bookId);
                if(tmpBookInfo.mBookMeta == null)
                {
                    tmpBookInfo.mBookMeta = new DBBookMeta();
                    // 获取书籍详情
                    String introText = HttpUtils.fetchTextOrNull(UrlManager.getInstance().getUrlWithParams("BOOKINTRO_URL_ME", bookId));
                    if(StringUtils.isEmpty(introText))
                        return 1;
                    JSONObject jsonBookInfo = new JSONObject(introText);
                    parseBookInfo(tmpBookInfo.mBookMeta, jsonBookInfo);
                    if(!tmpBookInfo.mBookMeta.isValid())
                        return 2;
                }
            }
            parseChapterList(tmpBookInfo.mChapterList, jsonChapters);
            // 更新book源信息
            parseBookSource(tmpBookInfo.mBookMeta, jsonChapters);

            bookInfo.mergeFromNewest(tmpBookInfo);

            // 抢到正文做缓存，复用内存与本地
            if(parallelFetch != null && parallelFetch.content != null && !bookInfo.isChapterListEmpty() && !bookInfo.mChapterList.isOnlyNewest())
            {
                // 本次更新的目录能重用章节内容，先做缓存
                Book.ChapterMeta chapterMeta = bookInfo.mChapterList.mChapters.get(0);
                // Raced content is cached only when its title exactly equals the first chapter's
                // title, for example both "Chapter 1". It then takes that chapter's id as its cid.
                if(parallelFetch.content.mTitle.equals(chapterMeta.title))
                {
                    parallelFetch.content.mCid = chapterMeta.id;
                    BookCacheManager.getInstance().putChapterContent(parallelFetch.content.mCid, bookId, parallelFetch.content);
                }
            }
        }
        catch(Exception e)
        {
            LogHelper.error(TAG, e.getMessage());
            return 4;
        }
        return 0;
    }

    /**
     * Shared state for the reserve-source race. Fetch threads read and write it under its own
     * monitor, and finished marks that a winner has set content and sourceId.
     */
    public static class ParallelFetch
    {
        public String sourceId;
        public Book.ChapterContent content;
        public boolean finished;
        public int pendingCount;
        public ParallelFetch(String preferSource)
        {
            finished = false;
            // The preferred source stays as the result when no thread wins.
            this.sourceId = preferSource;
            this.content = null;
            pendingCount = 0;
        }

        /**
         * The thread is counted as pending here, on the creating thread before any thread starts,
         * so the waiter cannot see zero while fetches are still due. Each thread fetches outside
         * the lock, then takes the lock to report. After a win it returns at once. A null or
         * invalid result decrements the count and wakes the waiter only if it was the last. A
         * valid result claims the win.
         */
        public static Thread newFetchThread(final ParallelFetch parallelFetch, final String sourceId, final String url, final String title)
        {
            ++parallelFetch.pendingCount;
            Thread fetchThread = new Thread()
            {
                @Override
                public void run()
                {
                    final String content = BookPageParser.fetchFullChapter(parallelFetch, url, title);
                    synchronized(parallelFetch)
                    {
                        // Threads finishing after the win leave pendingCount unchanged; the waiter
                        // stops on finished, so the count no longer matters.
                        if(parallelFetch.finished)
                            return;
                        --parallelFetch.pendingCount;
                        if(content == null)
                        {
                            if(parallelFetch.pendingCount == 0)
                                parallelFetch.notify();
                        }
                        else
                        {
                            ChapterContent chapterContent = new ChapterContent();
                            chapterContent.mTitle = title;
                            chapterContent.mContent = content;

                            if(!chapterContent.isContentValid())
                            {
                                if(parallelFetch.pendingCount == 0)
                                    parallelFetch.notify();
                            }
                            else
                            {
                                parallelFetch.finished = true;
                                parallelFetch.content = chapterContent;
                                parallelFetch.sourceId = sourceId;
                                // Wakes the fetchFromSources caller, which sees finished and
                                // returns.
                                parallelFetch.notify();
                            }
                        }
                    }
                }
            };
            return fetchThread;
        }

        /**
         * Starts one thread per reserve slot with a non-empty link and blocks until one wins or
         * all fail. For example, if slots 1 and 3 have links, pendingCount is 2. If slot 3 wins
         * first, sourceId becomes reserve3sid. With no links, pendingCount is 0, the wait is
         * skipped, and the result holds reserve1sid and null content.
         */
        public static ParallelFetch fetchFromSources(DBBookMeta bookMeta)
        {
            ParallelFetch parallelFetch = new ParallelFetch(bookMeta.getReserve1sid());
            Thread[] threads = new Thread[3];

            if(!StringUtils.isEmpty(bookMeta.getReserve1curl()))
                threads[0] = newFetchThread(parallelFetch, bookMeta.getReserve1sid(), bookMeta.getReserve1curl(), bookMeta.getReserve1title());
            if(!StringUtils.isEmpty(bookMeta.getReserve2curl()))
                threads[1] = newFetchThread(parallelFetch, bookMeta.getReserve2sid(), bookMeta.getReserve2curl(), bookMeta.getReserve2title());
            if(!StringUtils.isEmpty(bookMeta.getReserve3curl()))
                threads[2] = newFetchThread(parallelFetch, bookMeta.getReserve3sid(), bookMeta.getReserve3curl(), bookMeta.getReserve3title());
            for(Thread thread : threads)
            {
                if(thread != null)
                    thread.start();
            }
            synchronized(parallelFetch)
            {
                try
                {
                    // 等到抢到正文或所有线程结束
                    while(!parallelFetch.finished && parallelFetch.pendingCount > 0)
                        parallelFetch.wait();
                }
                catch(InterruptedException e)
                {
                    // An interrupt ends the wait early. Started threads keep running, and the
                    // returned object reflects whatever state it had at that moment.
                    LogHelper.error(TAG, e.getMessage());
                }
            }
            return parallelFetch;
        }
    }

    /**
     * Downloads one chapter, first from its own link and then from up to five alternatives in the
     * server's list. A fillChapterContent result of 1 means success, and clearAdText runs only on
     * that first attempt. Returns 0 on success or when the last result was 0, 6 when the last
     * result was nonzero, 1 for an empty list response after -3, and 4 on an exception.
     * chapterMeta is changed in place and keeps the last tried url and title.
     */
    public final int downloadChapterContent(DBBookMeta bookMeta, ChapterMeta chapterMeta, Book.ChapterContent chapterContent, boolean widthParallel)
    {
        int errno;
        try
        {
            errno = BookPageParser.fillChapterContent(bookMeta, chapterMeta, chapterContent);
            if(errno == 1)
            {
                BookPageParser.clearAdText(bookMeta, chapterMeta, chapterContent);
                return 0;
            }
            // 解析失败或者内容不足，换源下载
            if(!StringUtils.isEmpty(chapterMeta.title))
            {
                // When normalize returns null, no alternatives are fetched, and the first attempt
                // alone decides the result.
                String chapter = ChapterNumbers.normalize(chapterMeta.title);
                if(chapter != null)
                {
                    String chaptersInfo;
                    // 并发下载时加锁，串行请求
                    if(widthParallel)
                    {
                        // Only the list request is serialized on the shared lock; page fetching
                        // and parsing still run concurrently.
                        synchronized(lock)
                        {
                            chaptersInfo= HttpUtils.fetchTextOrNull(UrlManager.getInstance().getUrlWithParams("MORE_CHAPTER_URL_ME", bookMeta.getId(), StringUtils.encodeUrl(chapter)));
                        }
                    }
                    else
                        chaptersInfo= HttpUtils.fetchTextOrNull(UrlManager.getInstance().getUrlWithParams("MORE_CHAPTER_URL_ME", bookMeta.getId(), StringUtils.encodeUrl(chapter)));
                    if(!StringUtils.isEmpty(chaptersInfo))
                    {
                        JSONObject jsonChapters = new JSONObject(chaptersInfo);
                        if(jsonChapters.optInt("errno") == 0)
                        {
                            JSONArray chapterMetas = jsonChapters.getJSONArray("data");
                            if(chapterMetas.length() == 0)
                                return errno != 0 ? 6 : 0;

                            String originUrl = chapterMeta.url;
                            // For example, eight alternatives give count 5, so indices 0 to 4 are
                            // considered. Entries whose link equals the original are skipped, so
                            // fewer than five fetches may happen.
                            int count = Math.min(5, chapterMetas.length());
                            for(int i = 0; i < count; ++i)
                            {
                                JSONObject jsonChapter = chapterMetas.getJSONObject(i);

                                chapterMeta.url = jsonChapter.optString("curl");
                                // 跳过与原链接相同的章节
                                if(originUrl.equals(chapterMeta.url))
                                    continue;

                                chapterMeta.title = jsonChapter.optString("title");
                                errno = BookPageParser.fillChapterContent(bookMeta, chapterMeta, chapterContent);
                                if(errno == 1)
                                    return 0;
                            }
                        }
                    }
                    else if(errno == -3)
                        return 1;
                }
            }
        }
        catch(Exception e)
        {
            LogHelper.error(TAG, e.getMessage());
            return 4;
        }
        // For example, a first attempt returning 0 with no successful alternative still ends in 0.
        return errno != 0 ? 6 : 0;
    }

    /**
     * A single download that does not take the lock for the list request.
     */
    public int downloadChapter(DBBookMeta bookMeta, ChapterMeta chapterMeta, Book.ChapterContent chapterContent)
    {
        return downloadChapterContent(bookMeta, chapterMeta, chapterContent, false);
    }

    /**
     * Shared by all parallel downloads through this instance, so their alternative-list requests
     * run one at a time.
     */
    public final Object lock = new Object();
    /**
     * Downloads the chapters in array order on the calling thread. Successes go to chapterContent
     * and failures to errorList, so together the two lists cover every chapter handled. Returns
     * true only when all succeed, and an empty array returns true. An exception here, such as one
     * from a null list, returns false after earlier results were already added.
     */
    public boolean downloadChapters(DBBookMeta bookMeta, ChapterMeta[] chapterMetas, ArrayList<Book.ChapterContent> chapterContent, ArrayList<ChapterMeta> errorList)
    {
        try
        {
            boolean fullyDone = true;
            for(int i = 0; i < chapterMetas.length; ++i)
            {
                Book.ChapterContent content = new Book.ChapterContent();
                int retcode = downloadChapterContent(bookMeta, chapterMetas[i], content, true);
                if(retcode != 0)
                {
                    fullyDone = false;
                    errorList.add(chapterMetas[i]);
                }
                else
                    chapterContent.add(content);
            }
            return fullyDone;
        }
        catch(Exception e)
        {
            LogHelper.error(TAG, e.getMessage());
        }
        return false;
    }
}
