/*
 * Resolves service keys to full urls. loadConfig fills urls from DEFAULT_URLS and then overlays
 * the stored UrlConfig, so every built-in key stays usable when nothing is stored or parsing
 * fails. getUrl resolves path entries on getBaseUrl, formatUrl fills the %s arguments, and
 * getFullUrl and getUrlWithParams add the query from getQueryParams. update stores a newer
 * UrlConfig and replaces the singleton, which reads it back.
 */
package app.config;

import android.content.pm.PackageInfo;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalratec.ReaderApplication;
import com.zalratec.control.UCManager;

import app.log.LogHelper;
import app.storage2.ConfigStore;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.List;

import proto.Packet;
import proto.ReaderConfig;

/**
 * 链接配置管理器
 * <ul>
 * <li>cfid=url.config
 * <li>cfname=config
 * </ul>
 * Every service address is one entry of the key table. An entry starting with "/" is a path on
 * the base address, so the whole table follows one setting: the system property
 * "reader.base.url", else {@link #DEFAULT_BASE_URL}. A url config from the server may replace
 * entries; an absolute entry ("http...") is used as it is.
 */
public class UrlManager implements ConfigUpdater.ConfigHandler {

   public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8900";

   public static final String BASE_URL_PROPERTY = "reader.base.url";

   /**
    * Built-in table: CONFIG_URL itself comes from here, so every key has a default. "%s" marks
    * the arguments of formatUrl/getUrlWithParams, in the callers' order.
    */
   public static final String[][] DEFAULT_URLS = {
         { "CONFIG_URL", "/config" },
         { "UPDATE_INFO_URL", "/update/info" },
         { "APP_RESOURCE_PATH", "/res" },
         { "SEARCH_TAG_URL", "/search/tags" },
         { "NOTICE_URL", "/notice" },
         // POST qid, userid, q, t, nickname -> MemberResult.Member
         { "NICKNAME_URL", "/uc/nickname" },
         // (keyword, page) -> {data:[{title,desc,url}]}
         { "WEB_SEARCH_URL", "/web/search?q=%s&page=%s" },
         // "_ME" backend
         { "SEARCH_NOVEL_URL_ME", "/me/search?type=%s&key=%s&offset=%s&size=%s" },
         { "CATEGORY_URL_ME", "/me/category?tag=%s&chapters=%s&status=%s&sort=%s&offset=%s&num=%s" },
         { "BOOKINTRO_URL_ME", "/me/intro?bid=%s" },
         { "CHAPTERLIST_URL_ME", "/me/chapters?bid=%s&sid=%s&acc=%s&cidx=%s&title=%s&curl=%s" },
         { "MORE_CHAPTER_URL_ME", "/me/more?bid=%s&title=%s" },
         { "BOOKSUGGEST_URL_ME", "/me/suggest?bid=%s" },
         { "CHANGE_SOURCE_URL_ME", "/me/source?bid=%s&mode=%s&cidx=%s&title=%s" },
         { "BOOKSHELF_URL_ME", "/me/shelf" },
         { "BOOKCOLLECT_URL_ME", "/me/collect?bid=%s" },
         // "_SO" backend
         { "BOOKINTRO_URL_SO", "/so/intro?bid=%s&uid=%s" },
         { "CHAPTERLIST_URL_SO", "/so/chapters?listtype=%s&bid=%s&cidx=%s&keywords=%s&onlynewest=%s&order=%s&offset=%s&sid=%s&uid=%s" },
         { "BOOKSUGGEST_URL_SO", "/so/suggest?bid=%s&uid=%s" },
         { "CHANGE_SOURCE_URL_SO", "/so/source?mode=%s&bid=%s&title=%s&cidx=%s&site=%s&uid=%s" },
         { "SEARCH_SUGGEST_URL_SO", "/so/sug?text=%s&uid=%s" },
   };

   /**
    * Maps each key to its raw entry, a path or an absolute url, before the base and the query are
    * added.
    */
   public HashMap<String, String> urls = new HashMap<String, String>();

   public int version = 0;

   public static UrlManager instance;

   /**
    * Created on first use. update swaps instance, so a reference kept across an update goes stale.
    */
   public static UrlManager getInstance() {
      if (instance == null) {
         instance = new UrlManager();
      }
      return instance;
   }

   public UrlManager() {
      loadConfig();
   }

   public static void clearCache() {
      ConfigStore.clear("url.config", "config");
   }

   public static String getBaseUrl() {
      // The property is read on every call, so a change applies to the next url built.
      String url = System.getProperty(BASE_URL_PROPERTY);
      return StringUtils.isEmpty(url) ? DEFAULT_BASE_URL : url;
   }

   @Override
   public void update(Packet.Action action) {
      try {
         if ("UrlConfig".equals(action.getName())) {
            // Only a version above the current one is stored, and the new instance takes its
            // version from the stored copy.
            if (action.getVersion() > version) {
               ReaderConfig.UrlConfig config = ReaderConfig.UrlConfig.parseFrom(action.getData());
               ConfigStore.write("url.config", "config", config.toByteArray());
               instance = new UrlManager();
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(UrlManager.class.getName(), e.getMessage());
      }
   }

   @Override
   public int getVersion() {
      return version;
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public String getName() {
      return "UrlConfig";
   }

   public final void loadConfig() {
      urls.clear();
      // Defaults go in before the stored config is read. A missing or broken config therefore
      // still leaves the full built-in table, and server entries with the same key replace the
      // defaults.
      for (String[] entry : DEFAULT_URLS) {
         urls.put(entry[0], entry[1]);
      }
      try {
         if (!ConfigStore.exists("url.config", "config")) {
            UrlManager.clearCache();
         }
         ReaderConfig.UrlConfig config = ReaderConfig.UrlConfig.parseFrom(ConfigStore.read("url.config",
               "config"));
         this.version = config.getConfigversion();
         List<ReaderConfig.UrlItem> items = config.getUrlsList();
         for (ReaderConfig.UrlItem item : items) {
            // Entries with an empty key or url are skipped, so the server can not blank a default.
            if (!StringUtils.isEmpty(item.getKey()) && !StringUtils.isEmpty(item.getUrl())) {
               urls.put(item.getKey(), item.getUrl());
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(UrlManager.class.getName(), e.getMessage());
      } catch (Exception e) {
         LogHelper.error(UrlManager.class.getName(), e.getMessage());
      }
   }

   /**
    * The raw entry, paths resolved on the base address; null for an unknown key.
    */
   public String getUrl(String key) {
      String url = urls.get(key);
      if (url == null) {
         return null;
      }
      // Example: with the property unset, NOTICE_URL gives DEFAULT_BASE_URL followed by /notice;
      // an entry from the server starting with http is returned unchanged.
      if (url.startsWith("/")) {
         return getBaseUrl() + url;
      }
      return url;
   }

   /**
    * The entry followed by the common query.
    */
   public String getFullUrl(String key) {
      return appendQueryParams(getUrl(key));
   }

   /**
    * The entry used as a String.format template, without the common query ("_SO" keys).
    */
   public String formatUrl(String key, Object... args) {
      String url = getUrl(key);
      if (url == null) {
         return null;
      }
      // Example: WEB_SEARCH_URL with (abc, 2) gives the base followed by /web/search?q=abc&page=2.
      // Too few arguments make String.format throw MissingFormatArgumentException, and extra ones
      // are ignored.
      return String.format(url, args);
   }

   /**
    * The formatted entry followed by the common query ("_ME" keys).
    */
   public String getUrlWithParams(String key, Object... args) {
      return appendQueryParams(formatUrl(key, args));
   }

   public String appendQueryParams(String url) {
      if (url == null) {
         return null;
      }
      // The separator depends on whether the url already has a query: /me/shelf gets ?ver=...,
      // while /me/intro?bid=5 gets &ver=....
      return url + (url.indexOf('?') == -1 ? "?" : "&") + getQueryParams();
   }

   /**
    * The query every own-server request carries: client version, user id and platform.
    */
   public String getQueryParams() {
      // These defaults cover failed lookups. A failing getPackageInfo leaves version 0 and uid
      // empty, and a failing getUniqueId keeps the version code already read.
      int versionCode = 0;
      String uid = "";
      try {
         PackageInfo info = ReaderApplication.getPackageInfo();
         if (info != null) {
            versionCode = info.versionCode;
         }
         uid = UCManager.getUniqueId();
      } catch (Exception e) {
         LogHelper.error(UrlManager.class.getName(), e.getMessage());
      }
      // Only uid is url-encoded; versionCode is a number and os is fixed.
      return "ver=" + versionCode + "&uid=" + StringUtils.encodeUrl(uid) + "&os=android";
   }
}
