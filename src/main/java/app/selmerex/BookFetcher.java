/*
 * Fetches book details, chapter lists, chapter text, suggested books and source lists from JSON
 * services, and fills DBBookMeta, BookInfo and ChapterContent objects from the responses. The
 * three ValueLoader factories share one pattern: a one-slot CacheNode array holds the raw
 * response, so a later load parses the stored text instead of fetching again. fetchChapterList
 * first picks a site id. It takes it from the list url, the last chapter's host, or the book
 * meta's primary and backup sites, which are resolved through parseBookDetail. It then requests
 * the signed chapter-list url and merges the parsed chapters and status into the caller's
 * BookInfo. Chapter text is fetched and cleaned through BookPageParser, and parsed metas and
 * contents are written to BookCacheManager.
 */
package app.selmerex;

import com.zalratec.control.UCManager;
import com.zalratec.modal.Book.BookInfo;
import com.zalratec.modal.Book.ChapterContent;
import com.zalratec.modal.Book.ChapterList;
import com.zalratec.modal.Book.ChapterMeta;
import com.zalratec.modal.BookIntroData;
import com.zalratec.modal.CacheNode;
import com.zalratec.modal.DBBookMeta;
import com.zalratec.modal.SuggestBooks.SuggestBook;
import com.zalratec.view.SourceListDialog.ChapterItem;
import com.zalratec.view.SourceListDialog.SourceItem;
import com.zalratec.view.SourceListDialog.SourceResult;

import app.download.BookCacheManager;
import app.config.ListRuleManager;
import app.config.UrlManager;
import app.network.HttpUtils;
import app.log.LogHelper;
import app.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFetcher extends CallbackTypes {
    /**
     * Set lazily by getInstance, and public, so code that reads it directly may see null before
     * the first getInstance call.
     */
    public static BookFetcher instance = null;
    public static final String TAG = BookFetcher.class.getName();
    /**
     * Blanks a cover url that contains one fixed host substring and returns any other value
     * unchanged; null passes through as null.
     */
    public final String filterCover(String str) {
        return (str == null || str.indexOf("520xst.com") == -1) ? str : "";
    }

    /**
     * Replaces a description that contains one fixed marker text with a fixed placeholder
     * description; other values, including null, are returned unchanged.
     */
    public final String filterDesc(String str) {
        return (str == null || str.indexOf("小书亭") == -1) ? str : "暂无简介";
    }

    public static BookFetcher getInstance() {
        if (instance == null) {
            instance = new BookFetcher();
        }
        return instance;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * bookId keys the DBBookMeta that is read from BookCacheManager before parsing and stored back
     * after a successful parse.
     */
    public ValueLoader<CacheNode[], BookIntroData> loadBookIntro(final String bookId) {
        return new ValueLoader<CacheNode[], BookIntroData>() {
            @Override
            public BookIntroData load(CacheNode[] cacheNodeArr, String url) {
                try {
                    String content = null;
                    DBBookMeta dBBookMeta = BookCacheManager.getInstance().getBookMeta(bookId);
                    // cacheNodeArr is a one-slot cache and must have at least one element: the
                    // first load fetches url and keeps the text in slot 0, and later loads parse
                    // that text without network access.
                    if (cacheNodeArr[0] == null) {
                        content = HttpUtils.fetchTextOrNull(url);
                        // When the fetch fails, a previously cached meta is still returned wrapped
                        // in BookIntroData; with no cached meta the result is null.
                        if (StringUtils.isEmpty(content)) {
                            if (dBBookMeta == null) {
                                return null;
                            }
                            BookIntroData bookIntroData = new BookIntroData();
                            bookIntroData.mBookMeta = dBBookMeta;
                            return bookIntroData;
                        }
                        cacheNodeArr[0] = new CacheNode(content);
                    } else {
                        content = cacheNodeArr[0].data;
                    }
                    BookIntroData bookIntroData2 = new BookIntroData();
                    bookIntroData2.mBookMeta = dBBookMeta;
                    // The cached meta, when present, is updated in place; a fresh meta is created
                    // only when nothing was cached.
                    if (bookIntroData2.mBookMeta == null)
                        bookIntroData2.mBookMeta = new DBBookMeta();
                    // parseBookDetail throws JSONException for a nonzero errno or a missing data
                    // or book object; the catch below then turns that into a null result.
                    parseBookDetail(bookIntroData2.mBookMeta, new JSONObject(content));
                    // Only a meta that passes isValid is stored under bookId and returned; an
                    // invalid one falls through to return null.
                    if (bookIntroData2.mBookMeta.isValid()) {
                        BookCacheManager.getInstance().putBookMeta(bookId, bookIntroData2.mBookMeta);
                        return bookIntroData2;
                    }
                } catch (Exception e) {
                    LogHelper.error(getTag(), e.getMessage());
                }
                return null;
            }
        };
    }

    // Returns 0 on success, 6 when the chapter text is unusable and 4 on an error.
    public int downloadChapterContent(DBBookMeta dBBookMeta, ChapterMeta chapterMeta, ChapterContent chapterContent) {
        try {
            // A false result covers both a failed fetch and text that fails isContentValid;
            // exceptions from the fetch or the ad removal map to 4.
            if (!fillChapterContent(chapterMeta, chapterContent))
                return 6;
            // Ad text is stripped only after the content has passed the validity check, using the
            // book meta passed in.
            BookPageParser.clearAdText(dBBookMeta, chapterMeta, chapterContent);
            return 0;
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
            return 4;
        }
    }

    /**
     * chapterContent is left untouched when chapterMeta is null or the fetch returns null;
     * otherwise the id and text are written before the validity check, so it is modified even when
     * false is returned.
     */
    public boolean fillChapterContent(ChapterMeta chapterMeta, ChapterContent chapterContent) {
        if (chapterMeta == null) {
            return false;
        }
        String content = BookPageParser.fetchChapterText(chapterMeta.url, chapterMeta.title);
        if (content == null) {
            return false;
        }
        chapterContent.mCid = chapterMeta.id;
        chapterContent.mContent = content;
        return chapterContent.isContentValid();
    }

    // Returns 0 on success, 1 when nothing could be fetched, 2 on an unusable response and 4 on an error.
    public int fetchChapterList(String bookId, String listurl, int cidx, String keywords, String offset, String order, String onlyNewest, BookInfo fillBookInfo) {
        try {
            int listtype = 0;
            String oriSid = null;
            ChapterContent reverseContent = null;

            // Without a list url the site id is chosen in turn from the last known chapter's host,
            // then from the book meta's reserve sites. Book detail is fetched only when no primary
            // site id is known yet. fillBookInfo.mChapterList must not be null here.
            if (StringUtils.isEmpty(listurl)) {
                ChapterMeta meta = fillBookInfo.mChapterList.lastChapter();
                if (meta != null) {
                    listurl = meta.getHost();
                }
                if (StringUtils.isEmpty(listurl)) {
                    if (fillBookInfo.mBookMeta == null) {
                        fillBookInfo.mBookMeta = new DBBookMeta();
                    }
                    // The detail request fills reserve1sid, and possibly reserve2sid and the
                    // first-chapter url and title, through parseBookDetail. An empty response
                    // gives 1, and a response that still leaves no primary site gives 2.
                    if (StringUtils.isEmpty(fillBookInfo.mBookMeta.getReserve1sid())) {
                        String responseText = HttpUtils.fetchTextOrNull(UrlSigner.signUrl(UrlManager.getInstance().formatUrl("BOOKINTRO_URL_SO", bookId, UCManager.getUniqueId())));
                        if (StringUtils.isEmpty(responseText)) {
                            return 1;
                        }
                        parseBookDetail(fillBookInfo.mBookMeta, new JSONObject(responseText));
                        if (StringUtils.isEmpty(fillBookInfo.mBookMeta.getReserve1sid())) {
                            return 2;
                        }
                    }
                    // With no backup site, or with no first-chapter url to probe, the primary site
                    // is used without probing.
                    if (StringUtils.isEmpty(fillBookInfo.mBookMeta.getReserve2sid())) {
                        oriSid = fillBookInfo.mBookMeta.getReserve1sid();
                    } else if (StringUtils.isEmpty(fillBookInfo.mBookMeta.getReserve1curl())) {
                        oriSid = fillBookInfo.mBookMeta.getReserve1sid();
                    } else {
                        // Read the first chapter from the primary site; fall back to the second site when it fails
                        listurl = BookPageParser.fetchChapterText(fillBookInfo.mBookMeta.getReserve1curl(), fillBookInfo.mBookMeta.getReserve1title());
                        // listurl now holds the probed chapter text rather than a url; from here
                        // on the request is driven by oriSid, so it is never used as a url again.
                        if (listurl == null) {
                            oriSid = fillBookInfo.mBookMeta.getReserve2sid();
                        } else {
                            ChapterContent firstContent = new ChapterContent();
                            firstContent.mTitle = fillBookInfo.mBookMeta.getReserve1title();
                            firstContent.mContent = listurl;
                            // A valid probe keeps the primary site and keeps the text so it can be
                            // cached once its chapter id is known; missing or invalid text
                            // switches to the backup site.
                            if (firstContent.isContentValid()) {
                                oriSid = fillBookInfo.mBookMeta.getReserve1sid();
                                reverseContent = firstContent;
                            } else {
                                oriSid = fillBookInfo.mBookMeta.getReserve2sid();
                            }
                        }
                    }
                } else {
                    // The last chapter's host is passed on as the site id unchanged.
                    oriSid = listurl;
                }
            } else if (listurl.startsWith("http")) {
                // A full http url skips the chapter-list service; the url is parsed by
                // BookPageParser, whose result code is returned as is.
                return BookPageParser.fetchChapterPage(fillBookInfo, listurl, null, cidx, keywords, offset);
            } else {
                oriSid = listurl;
            }
            // Host rules are consulted only for rule versions above 10000. When the site has a
            // rule, listtype 1 asks the service for the site's list url instead of the chapters.
            if (ListRuleManager.getInstance().getVersion() > 10000) {
                listtype = ListRuleManager.getInstance().getRulesByHost().get(oriSid) != null ? 1 : 0;
            }
            // The arguments are passed to formatUrl in this order, so reordering them changes the
            // request. The keywords are url-encoded, and the finished url is signed by UrlSigner.
            String source = HttpUtils.fetchTextOrNull(UrlSigner.signUrl(UrlManager.getInstance().formatUrl("CHAPTERLIST_URL_SO", Integer.valueOf(listtype), bookId, Integer.valueOf(cidx), StringUtils.encodeUrl(keywords), onlyNewest, order, offset, oriSid, UCManager.getUniqueId())));
            if (StringUtils.isEmpty(source)) {
                return 1;
            }
            BookInfo info;
            if (listtype == 1) {
                // For listtype 1 a missing data or book object makes the chained call throw
                // NullPointerException, which the catch turns into 4; an empty listurl gives 2.
                JSONObject data = new JSONObject(source).optJSONObject("data");
                String listurl1 = data.optJSONObject("book").optString("listurl");
                if (StringUtils.isEmpty(listurl1)) {
                    return 2;
                }
                return BookPageParser.fetchChapterPage(fillBookInfo, listurl1, oriSid, cidx, keywords, offset);
            }
            JSONObject responseJson = new JSONObject(source);
            // errno defaults to 1, so a response without errno is rejected, while a missing
            // err_code defaults to 0 and is accepted.
            if (responseJson.optInt("errno", 1) != 0 || responseJson.optJSONObject("data") == null) {
                return 2;
            }
            if (responseJson.optInt("err_code", 0) != 0) {
                return 2;
            }

            info = new BookInfo();
            // The caller's meta is reused when it is valid; otherwise the cached meta for bookId
            // is used even if that one is invalid. Book detail is fetched again only when neither
            // exists.
            info.mBookMeta = fillBookInfo.mBookMeta;
            if (info.mBookMeta == null || !info.mBookMeta.isValid()) {
                info.mBookMeta = BookCacheManager.getInstance().getBookMeta(bookId);
                if (info.mBookMeta == null) {
                    info.mBookMeta = new DBBookMeta();
                    String responseText = HttpUtils.fetchTextOrNull(UrlSigner.signUrl(UrlManager.getInstance().formatUrl("BOOKINTRO_URL_SO", bookId, UCManager.getUniqueId())));
                    if (StringUtils.isEmpty(responseText)) {
                        return 1;
                    }
                    parseBookDetail(info.mBookMeta, new JSONObject(responseText));
                    if (!info.mBookMeta.isValid()) {
                        return 2;
                    }
                }
            }
            // Chapters and status are parsed into a temporary BookInfo first, and mergeFromNewest
            // then folds them into fillBookInfo.
            parseChapterList(info.mChapterList, responseJson);
            parseBookStatus(info.mBookMeta, responseJson);
            fillBookInfo.mergeFromNewest(info);
            // The probed text is cached only after a full, not newest-only, list is merged whose
            // first chapter has the same title as the probe. For example, a probe titled "Chapter
            // 1" matching entry 0 "Chapter 1" is stored under entry 0's id.
            if (!(reverseContent == null || fillBookInfo.isChapterListEmpty() || fillBookInfo.mChapterList.isOnlyNewest())) {
                ChapterMeta c = fillBookInfo.mChapterList.mChapters.get(0);
                if (reverseContent.mTitle.equals(c.title)) {
                    reverseContent.mCid = c.id;
                    BookCacheManager.getInstance().putChapterContent(reverseContent.mCid, bookId, reverseContent);
                }
            }
            return 0;
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
            return 4;
        }
    }

    /**
     * Each chapter that succeeds is added to list after ad removal, and each failure is added to
     * arrayList. The result is true only when all succeed, so an empty array gives true. An
     * exception ends the loop with false and leaves both lists with what was processed so far.
     */
    public boolean saveChapterContents(DBBookMeta dBBookMeta, ChapterMeta[] chapterMetaArr, ArrayList<ChapterContent> list, ArrayList<ChapterMeta> arrayList) {
        try {
            boolean vret = true;
            for(int i=0; i < chapterMetaArr.length; i++) {
                ChapterContent content = new ChapterContent();
                if(fillChapterContent(chapterMetaArr[i], content)) {
                    BookPageParser.clearAdText(dBBookMeta, chapterMetaArr[i], content);
                    list.add(content);
                } else {
                    vret = false;
                    arrayList.add(chapterMetaArr[i]);
                }
            }
            return vret;
        } catch (Exception e) {
            LogHelper.error(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Copies the book fields from json into the meta and takes the primary site and its
     * first-chapter url and title from site and ext.firstCh. The sources array then picks a backup
     * or a replacement site. Returns false only for null json.
     */
    public final boolean parseSourceSites(DBBookMeta dBBookMeta, JSONObject json, JSONArray jSONArray) {
        if (json == null) {
            return false;
        }
        dBBookMeta.setId(json.optString("bid"), "SO");
        dBBookMeta.setName(json.optString("name"));
        dBBookMeta.setAuthor(json.optString("author"));
        dBBookMeta.setDesc(filterDesc(json.optString("desc")));
        dBBookMeta.setClassify(json.optString("clazz"));
        dBBookMeta.setCover(filterCover(json.optString("cover")));
        dBBookMeta.setSiteName(json.optString("site_name"));
        dBBookMeta.setReserve1sid(json.optString("site"));
        JSONObject optJSONObject = json.optJSONObject("ext");
        if (optJSONObject != null) {
            try {
                optJSONObject = optJSONObject.optJSONObject("firstCh");
                if (optJSONObject != null) {
                    dBBookMeta.setReserve1curl(optJSONObject.optString("url"));
                    dBBookMeta.setReserve1title(optJSONObject.optString("title"));
                }
            } catch (Exception e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
        // A usable primary site keeps its place and the next source becomes the backup;
        // otherwise the next source replaces the primary site.
        boolean z = !StringUtils.isEmpty(dBBookMeta.getReserve1sid()) && dBBookMeta.getReserve1sid().indexOf("jingyu") <= -1 && dBBookMeta.getReserve1sid().indexOf("zongheng") <= -1 && dBBookMeta.getReserve1sid().indexOf("17k.com") <= -1 && dBBookMeta.getReserve1sid().indexOf(".163.com") <= -1;
        if (jSONArray == null || jSONArray.length() == 0) {
            return true;
        }
        try {
            for (int i = 0; i < jSONArray.length(); i++) {
                String optString = jSONArray.getJSONObject(i).optString("site");
                // Only the first source whose site is non-empty and differs from the primary is
                // used. When the primary is kept, it becomes reserve2sid; otherwise it becomes the
                // new primary, with the first-chapter url and title cleared because they belonged
                // to the replaced site. For example, with primary a kept and sources a, b, c,
                // reserve2sid becomes b.
                if (!(StringUtils.isEmpty(optString) || optString.equals(dBBookMeta.getReserve1sid()))) {
                    if (z) {
                        dBBookMeta.setReserve2sid(optString);
                        return true;
                    }
                    dBBookMeta.setReserve1sid(optString);
                    dBBookMeta.setReserve1curl("");
                    dBBookMeta.setReserve1title("");
                    return true;
                }
            }
            return true;
        } catch (Exception e2) {
            LogHelper.error(TAG, e2.getMessage());
            return true;
        }
    }

    /**
     * Status, update time, latest chapter title and site id come from data.book, while the chapter
     * total comes from the top-level total field. Returns false when data or book is missing,
     * otherwise the meta's isValid result.
     */
    public final boolean parseBookStatus(DBBookMeta dBBookMeta, JSONObject json) {
        if (json == null) {
            return false;
        }
        JSONObject optJSONObject = json.optJSONObject("data");
        if (optJSONObject == null) {
            return false;
        }
        optJSONObject = optJSONObject.optJSONObject("book");
        if (optJSONObject == null) {
            return false;
        }
        dBBookMeta.setStatus(optJSONObject.optInt("status"));
        dBBookMeta.setSiteUpdatetime(optJSONObject.optInt("timestamp"));
        dBBookMeta.setSiteChn(json.optInt("total"));
        JSONObject ext = optJSONObject.optJSONObject("ext");
        if (ext != null) {
            try {
                // A missing latestCh throws NullPointerException here; it is caught so the site id
                // below is still set.
                dBBookMeta.setSiteLastChapter(ext.optJSONObject("latestCh").optString("title"));
            } catch (Exception e) {
                LogHelper.error(TAG, e.getMessage());
            }
        }
        dBBookMeta.setSid(optJSONObject.optString("site"));
        return dBBookMeta.isValid();
    }

    public final void parseBookDetail(DBBookMeta dBBookMeta, JSONObject json) throws JSONException {
        // A missing errno reads as 0 and passes; each rejection throws a JSONException with an
        // empty message.
        if (json == null || json.optInt("errno") != 0) {
            throw new JSONException("");
        }
        JSONObject optJSONObject = json.optJSONObject("data");
        if (optJSONObject == null) {
            throw new JSONException("");
        }
        optJSONObject = optJSONObject.optJSONObject("book");
        if (optJSONObject == null) {
            throw new JSONException("");
        }
        parseSourceSites(dBBookMeta, optJSONObject, json.optJSONArray("sources"));
        // Status fields are taken from the detail response only while the meta has no sid;
        // parseBookStatus sets the sid when a chapter list is parsed.
        if (StringUtils.isEmpty(dBBookMeta.getSid())) {
            dBBookMeta.setStatus(optJSONObject.optInt("status"));
            dBBookMeta.setSiteUpdatetime(optJSONObject.optInt("timestamp"));
            dBBookMeta.setSiteChn(json.optInt("total"));
            optJSONObject = optJSONObject.optJSONObject("ext");
            if (optJSONObject != null) {
                try {
                    dBBookMeta.setSiteLastChapter(optJSONObject.optJSONObject("latestCh").optString("title"));
                } catch (Exception e) {
                    LogHelper.error(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Unlike the other parsers, this one uses the throwing getters. A missing data object or
     * chapters array throws before the list is cleared. A missing field in any chapter throws with
     * the list partly refilled.
     */
    public final void parseChapterList(ChapterList info, JSONObject json) throws JSONException {
        JSONObject optJSONObject = json.getJSONObject("data");
        JSONArray jSONArray = optJSONObject.getJSONArray("chapters");
        info.mChapters.clear();
        for (int i = 0; i < jSONArray.length(); i++) {
            JSONObject jSONObject = jSONArray.getJSONObject(i);
            ChapterMeta chapterMeta = new ChapterMeta();
            chapterMeta.cidx = jSONObject.getString("cidx");
            chapterMeta.id = jSONObject.getString("id");
            chapterMeta.title = jSONObject.getString("title");
            chapterMeta.url = jSONObject.getString("url");
            info.mChapters.add(chapterMeta);
            info.chapterListMemSizePlus(chapterMeta);
        }
        // readingch becomes -1 when it is absent or JSON null.
        info.setReadingChn(optJSONObject.has("readingch") && !optJSONObject.isNull("readingch")? optJSONObject.getInt("readingch") : -1);
        info.setOnlyNewest(optJSONObject.optInt("only_newest") != 0);
        optJSONObject = optJSONObject.optJSONObject("book");
        if (optJSONObject != null) {
            optJSONObject = optJSONObject.optJSONObject("ext");
            if (optJSONObject != null) {
                optJSONObject = optJSONObject.optJSONObject("latestCh");
                if (optJSONObject != null) {
                    // The last-chapter url id and index keep their current values when latestCh
                    // lacks urlid or sn.
                    info.setLastChapterURLId(optJSONObject.optString("urlid", info.getLastChapterURLId()));
                    info.setLastChapterIndex(optJSONObject.optString("sn", info.getLastChapterIndex()));
                }
            }
        }
    }

    /**
     * Uses the same one-slot response cache as loadBookIntro, and returns the recommended books
     * from data.recc.
     */
    public ValueLoader<CacheNode[], ArrayList<SuggestBook>> loadSuggestBooks() {
        return new ValueLoader<CacheNode[], ArrayList<SuggestBook>>() {
            @Override
            public ArrayList<SuggestBook> load(CacheNode[] cacheNodeArr, String url) {
                ArrayList<SuggestBook> arrayList = null;
                try {
                    String content = null;
                    if (cacheNodeArr[0] == null) {
                        content = HttpUtils.fetchTextOrNull(url);
                        if (StringUtils.isEmpty(content)) {
                            return null;
                        }
                        cacheNodeArr[0] = new CacheNode(content);
                    } else {
                        content = cacheNodeArr[0].data;
                    }
                    JSONObject responseJson = new JSONObject(content);
                    // errno is compared as a string, so a missing errno is rejected. A missing or
                    // empty recc array gives null rather than an empty list.
                    if (!responseJson.optString("errno").equals("0")) {
                        return null;
                    }
                    JSONObject optJSONObject = responseJson.optJSONObject("data");
                    if (optJSONObject == null || optJSONObject.optInt("err_code", 0) != 0) {
                        return null;
                    }
                    JSONArray optJSONArray = optJSONObject.optJSONArray("recc");
                    if (optJSONArray == null || optJSONArray.length() == 0) {
                        return null;
                    }
                    arrayList = new ArrayList<SuggestBook>(optJSONArray.length());
                    for (int i = 0; i < optJSONArray.length(); i++) {
                        JSONObject jSONObject = optJSONArray.getJSONObject(i);
                        SuggestBook suggestBook = new SuggestBook();
                        suggestBook.setName(jSONObject.optString("name"));
                        suggestBook.setId(jSONObject.optString("bid"), "SO");
                        suggestBook.setClazz(jSONObject.optString("classify"));
                        suggestBook.setCover(filterCover(jSONObject.optString("cover")));
                        suggestBook.setDesc(filterDesc(jSONObject.optString("desc")));
                        suggestBook.setStatus(jSONObject.optInt("status", -1));
                        // Entries that fail isValid are dropped, so the returned list can be empty
                        // even when recc was not.
                        if (suggestBook.isValid()) {
                            arrayList.add(suggestBook);
                        }
                    }
                    return arrayList;
                } catch (Exception e) {
                    LogHelper.error(getTag(), e.getMessage());
                    return null;
                }
            }
        };
    }

    // type 7 reads the chapter sites, 8 the sources and 9 both
    public ValueLoader<CacheNode[], SourceResult> loadSourceList(final int type) {
        return new ValueLoader<CacheNode[], SourceResult>() {
            @Override
            public SourceResult load(CacheNode[] cacheNodeArr, String url) {
                try {
                    String content = null;
                    if (cacheNodeArr[0] == null) {
                        content = HttpUtils.fetchTextOrNull(url);
                        if (StringUtils.isEmpty(content)) {
                            return null;
                        }
                        cacheNodeArr[0] = new CacheNode(content);
                    } else {
                        content = cacheNodeArr[0].data;
                    }
                    JSONObject responseJson = new JSONObject(content);
                    // Here errno is read as an int that defaults to 1, so a response without errno
                    // gives null.
                    if (responseJson.optInt("errno", 1) != 0) {
                        return null;
                    }
                    SourceResult sourceResult = new SourceResult();
                    JSONArray optJSONArray;
                    if (type == 7 || type == 9) {
                        optJSONArray = responseJson.optJSONArray("sites");
                        // A list is built only when the array has more than one entry; with zero
                        // or one entry the matching SourceResult field is not assigned.
                        if (optJSONArray != null && optJSONArray.length() > 1) {
                            ArrayList<ChapterItem> arrayList = new ArrayList<ChapterItem>(optJSONArray.length());
                            for (int i = 0; i < optJSONArray.length(); i++) {
                                JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                                if (optJSONObject != null) {
                                    ChapterItem chapterItem = new ChapterItem(optJSONObject.optString("cid"), optJSONObject.optString("cidx"), optJSONObject.optString("site"), optJSONObject.optString("title"), optJSONObject.optString("url"));
                                    if (chapterItem.isValid()) {
                                        arrayList.add(chapterItem);
                                    }
                                }
                            }
                            sourceResult.chapterItems = arrayList;
                        }
                    }
                    if (type == 8 || type == 9) {
                        optJSONArray = responseJson.optJSONArray("sources");
                        if (optJSONArray != null && optJSONArray.length() > 1) {
                            ArrayList<SourceItem> sourceList = new ArrayList<SourceItem>(optJSONArray.length());
                            for (int i = 0; i < optJSONArray.length(); i++) {
                                JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                                if (optJSONObject != null) {
                                    SourceItem sourceItem = new SourceItem(optJSONObject.optString("site"), optJSONObject.optString("site_name"), optJSONObject.optString("last_chapter_title"), optJSONObject.optInt("chapter_count"), optJSONObject.optInt("update_time"));
                                    // Sources that report no chapters are left out.
                                    if (sourceItem.hasChapters()) {
                                        sourceList.add(sourceItem);
                                    }
                                }
                            }
                            sourceResult.sourceItems = sourceList;
                        }
                    }
                    // The result is returned even when neither list was filled, so a non-null
                    // result does not guarantee any items.
                    return sourceResult;
                } catch (Exception e) {
                    LogHelper.error(getTag(), e.getMessage());
                    return null;
                }
            }
        };
    }
}
