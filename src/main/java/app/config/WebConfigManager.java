/*
 * Loads the web discovery config from its protobuf blob in ConfigStore and turns it into what the
 * UI reads: a flat list of group header rows and site rows, filter and replace maps keyed by host,
 * and the black and white lists. loadConfig runs in the constructor, so an instance shows the blob
 * as it was stored when the instance was made. update stores a newer pushed blob and replaces the
 * shared instance. An object fetched earlier keeps its old data, so only a fresh getInstance call
 * sees the update.
 */
package app.config;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalratec.activity.BookWebFragment;

import app.log.LogHelper;
import app.storage2.ConfigStore;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import proto.Packet;
import proto.ReaderConfig;

/**
 * 网页发现配置：站点分组、页面过滤、地址替换、黑名单、白名单
 * <ul>
 * <li>cfid=web.config
 * <li>cfname=config
 * </ul>
 */
public class WebConfigManager implements ConfigUpdater.ConfigHandler {

   public List<Object> tags;

   public HashMap<String, ReaderConfig.FilterParam> filters = new HashMap<String, ReaderConfig.FilterParam>();

   public HashMap<String, ReaderConfig.ReplaceRule> replaceRules = new HashMap<String, ReaderConfig.ReplaceRule>();

   public List<ReaderConfig.FilterBlackList> filterBlacklist;

   public List<String> whiteSiteList;

   public int version = 0;

   public static WebConfigManager instance;

   public static WebConfigManager getInstance() {
      if (instance == null) {
         instance = new WebConfigManager();
      }
      return instance;
   }

   public WebConfigManager() {
      loadConfig();
   }

   public static void clearCache() {
      ConfigStore.clear("web.config", "config");
   }

   @Override
   public void update(Packet.Action action) {
      try {
         if ("WebConfig".equals(action.getName())) {
            // A missing or empty blob loads as version 0, so any push with a positive version is
            // applied.
            if (action.getVersion() > version) {
               ReaderConfig.WebConfig config = ReaderConfig.WebConfig.parseFrom(action.getData());
               ConfigStore.write("web.config", "config", config.toByteArray());
               // The replacement reads back the blob just written. If that read fails, the new
               // object keeps empty maps and null lists, and the getters return these nulls as
               // empty lists.
               instance = new WebConfigManager();
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(WebConfigManager.class.getName(), e.getMessage());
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
      return "WebConfig";
   }

   /**
    * BookWebFragment.BookWebRow entries: per group a header row (name, colour), then rows of up
    * to four sites.
    */
   public List<Object> getTags() {
      // tags stays null when loadConfig failed before it was assigned. The empty list returned in
      // that case is immutable, so callers must not add to it.
      if (tags == null)
         return Collections.emptyList();
      return tags;
   }

   public HashMap<String, ReaderConfig.FilterParam> getFilters() {
      return filters;
   }

   public HashMap<String, ReaderConfig.ReplaceRule> getReplaceRules() {
      return replaceRules;
   }

   public List<ReaderConfig.FilterBlackList> getFilterBlacklist() {
      if (filterBlacklist == null)
         return Collections.emptyList();
      return filterBlacklist;
   }

   public List<String> getWhiteSiteList() {
      if (whiteSiteList == null)
         return Collections.emptyList();
      return whiteSiteList;
   }

   public final void loadConfig() {
      try {
         if (!ConfigStore.exists("web.config", "config")) {
            WebConfigManager.clearCache();
         }
         ReaderConfig.WebConfig config = ReaderConfig.WebConfig.parseFrom(ConfigStore.read("web.config",
               "config"));
         this.version = config.getConfigversion();
         List<Object> tags = new ArrayList<Object>();
         // Example: a group of 6 items adds three entries: a header row, a row with items 0 to 3,
         // and a row with items 4 and 5. A group with no items adds only its header. Every row
         // carries the group's expanded flag.
         for (ReaderConfig.WebGroup group : config.getGroupsList()) {
            boolean expanded = group.getExpanded();
            tags.add(new BookWebFragment.BookWebRow(true, expanded, group.getName(), group.getColor(),
                  null, null, null, null));
            List<ReaderConfig.WebTagItem> items = group.getItemsList();
            // Four sites to a row; the last row of a group may be partial, its empty slots null.
            for (int i = 0; i < items.size(); i += 4) {
               ReaderConfig.WebTagItem[] row = new ReaderConfig.WebTagItem[4];
               for (int j = 0; j < 4 && i + j < items.size(); j++) {
                  row[j] = items.get(i + j);
               }
               tags.add(new BookWebFragment.BookWebRow(false, expanded, null, null, row[0], row[1],
                     row[2], row[3]));
            }
         }
         // The list is built in a local and assigned only at the end. A failure partway through
         // therefore leaves the previous list in place.
         this.tags = tags;
         filters.clear();
         // filters and replaceRules are cleared and refilled in place, so maps returned earlier by
         // the getters see the new entries. Empty hosts are skipped, and a repeated host keeps its
         // last entry.
         for (ReaderConfig.HostFilter filter : config.getFiltersList()) {
            if (!StringUtils.isEmpty(filter.getHost())) {
               filters.put(filter.getHost(), filter.getFilter());
            }
         }
         replaceRules.clear();
         for (ReaderConfig.HostReplaceRule replace : config.getReplacesList()) {
            if (!StringUtils.isEmpty(replace.getHost())) {
               replaceRules.put(replace.getHost(), replace.getRule());
            }
         }
         this.filterBlacklist = config.getBlacklistList();
         this.whiteSiteList = config.getWhitesitesList();
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(WebConfigManager.class.getName(), e.getMessage());
      } catch (Exception e) {
         LogHelper.error(WebConfigManager.class.getName(), e.getMessage());
      }
   }
}
