/*
 * Loads book categories, and tag rows for a tag screen, from the protobuf stored under
 * "bc.config"/"config". It replaces itself when ConfigUpdater delivers a newer "CategoryConfig"
 * version. loadConfig turns each tag into an optional header row followed by rows of up to four
 * items. The getters return empty lists while loading has not succeeded.
 */
package app.config;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalratec.activity.BookTagFragment;

import app.log.LogHelper;
import app.storage2.ConfigStore;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import proto.Packet;
import proto.ReaderConfig;

public class BookCategoryManager implements ConfigUpdater.ConfigHandler {

   public List<ReaderConfig.BookCategory> categories;

   public List<Object> tags;

   public int version = 0;

   public static BookCategoryManager instance;

   public static BookCategoryManager getInstance() {
      if (instance == null) {
         instance = new BookCategoryManager();
      }
      return instance;
   }

   public BookCategoryManager() {
      loadConfig();
   }

   public static void clearCache() {
      ConfigStore.clear("bc.config", "config");
   }

   @Override
   public void update(Packet.Action action) {
      try {
         if ("CategoryConfig".equals(action.getName())) {
            if (action.getVersion() > version) {
               ReaderConfig.BookCategoryConfig config = ReaderConfig.BookCategoryConfig.parseFrom(action.getData());
               ConfigStore.write("bc.config", "config",
                     config.toByteArray());
               // The new instance reads back the bytes just written; the version check keeps an
               // equal or older server config from being stored.
               instance = new BookCategoryManager();
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(BookCategoryManager.class.getName(), e.getMessage());
      }
   }

   @Override
   public int getVersion() {
      return version;
   }

   public List<ReaderConfig.BookCategory> getCategories() {
      if (categories == null)
         return Collections.emptyList();
      return categories;
   }

   public List<Object> getTags() {
      if (tags == null)
         return Collections.emptyList();
      return tags;
   }

   public final void loadConfig() {
      ReaderConfig.BookCategoryConfig config;
      try {
         // When nothing is stored the entry is cleared and the read still runs; if the read or
         // parse then fails, the catch below logs it and categories and tags stay null.
         if (!ConfigStore.exists("bc.config", "config")) {
            BookCategoryManager.clearCache();
         }
         config = ReaderConfig.BookCategoryConfig.parseFrom(ConfigStore.read("bc.config",
               "config"));
         this.version = config.getConfigversion();
         this.categories = config.getCategoryconfigsList();
         List<ReaderConfig.BookTag> tagconfigs = config.getTagconfigsList();
         List<Object> tags = new ArrayList<Object>();
         // These slots carry over between tags but are cleared after every emitted row, so a row
         // never mixes items from two tags.
         ReaderConfig.Item itm0 = null, itm1 = null, itm2 = null;
         for (ReaderConfig.BookTag tag : tagconfigs) {
            String name = tag.getName();
            if (!StringUtils.isEmpty(name)) {
               tags.add(new BookTagFragment.TagRow(true, name, null, null, null, null));
            }
            List<ReaderConfig.Item> items = tag.getItemsList();
            int index = 0;
            // Items fill slots 0 to 2; the fourth emits a full row of four and resets index to 0,
            // with continue skipping the increment. Example: six items give a row of items 1 to 4,
            // then a row of items 5 and 6 with null third and fourth slots.
            for (ReaderConfig.Item item : items) {
               if (index == 0) {
                  itm0 = item;
               }
               else {
                  if (index == 1) {
                     itm1 = item;
                  }
                  else
                     if (index == 2) {
                        itm2 = item;
                     }
                     else {
                        tags.add(new BookTagFragment.TagRow(false, null, itm0, itm1, itm2, item));
                        itm0 = null;
                        itm1 = null;
                        itm2 = null;
                        index = 0;
                        continue;
                     }
               }
               index++;
            }
            // A leftover group of one to three items becomes a row with null in the unused slots.
            if (index != 0) {
               tags.add(new BookTagFragment.TagRow(false, null, itm0, itm1, itm2, null));
               itm0 = null;
               itm1 = null;
               itm2 = null;
            }
         }
         this.tags = tags;
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(BookCategoryManager.class.getName(), e.getMessage());
      } catch (Exception e) {
         LogHelper.error(BookCategoryManager.class.getName(), e.getMessage());
      }
   }

   @Override
   public String getName() {
      return "CategoryConfig";
   }

   @Override
   public boolean isEnabled() {
      return true;
   }
}
