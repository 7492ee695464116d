/*
 * Keeps the site rewrite rules as a map from host to WapRule, built from the protobuf blob stored
 * in ConfigStore. The constructor loads the blob straight away, so a new instance is always
 * filled, or left empty when the blob is missing or cannot be read. A pushed config reaches
 * update, which stores the blob and swaps in a fresh instance that reads it back. Only a push with
 * a higher version than the loaded one is applied.
 */
package app.config;

import com.google.protobuf.InvalidProtocolBufferException;

import app.log.LogHelper;
import app.selmerex.BookPageParser;
import app.storage2.ConfigStore;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.List;

import proto.Packet;
import proto.ReaderConfig;

/**
 * 手机站地址改写规则，按站点host索引；改写后的host选用RuleManager里的正文规则
 * <ul>
 * <li>cfid=waprule.config
 * <li>cfname=config
 * </ul>
 */
public class WapRuleManager implements ConfigUpdater.ConfigHandler {

   public HashMap<String, ReaderConfig.WapRule> rules;

   public int version = 0;

   public static WapRuleManager instance;

   public static WapRuleManager getInstance() {
      if (instance == null) {
         instance = new WapRuleManager();
      }
      return instance;
   }

   public WapRuleManager() {
      // The map has to exist before loadConfig, which clears and refills it. Each instance owns
      // its own map, so replacing the instance never changes a map that was handed out earlier.
      rules = new HashMap<String, ReaderConfig.WapRule>();
      loadConfig();
   }

   public static void clearCache() {
      ConfigStore.clear("waprule.config", "config");
   }

   @Override
   public void update(Packet.Action action) {
      try {
         if ("WapRuleConfig".equals(action.getName())) {
            // A missing or empty blob loads as version 0, so any push with a positive version is
            // applied and an equal or lower one is ignored.
            if (action.getVersion() > version) {
               // If the push does not parse, the catch below logs it and nothing is stored or
               // replaced. The new instance does not use this object; it rebuilds its map by
               // reading back the blob written next.
               ReaderConfig.WapRuleConfig config = ReaderConfig.WapRuleConfig.parseFrom(action.getData());
               ConfigStore.write("waprule.config", "config", config.toByteArray());
               // The parser caches the map in a static field, so it is pointed at the new one.
               instance = new WapRuleManager();
               BookPageParser.wapRuleMap = instance.getRules();
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(WapRuleManager.class.getName(), e.getMessage());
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
      return "WapRuleConfig";
   }

   public HashMap<String, ReaderConfig.WapRule> getRules() {
      return rules;
   }

   public final void loadConfig() {
      try {
         if (!ConfigStore.exists("waprule.config", "config")) {
            WapRuleManager.clearCache();
         }
         ReaderConfig.WapRuleConfig config = ReaderConfig.WapRuleConfig.parseFrom(ConfigStore.read(
               "waprule.config", "config"));
         this.version = config.getConfigversion();
         rules.clear();
         List<ReaderConfig.HostWapRule> hostRules = config.getRulesList();
         for (ReaderConfig.HostWapRule hostRule : hostRules) {
            // Entries with an empty host are skipped. When a host appears twice, the later rule
            // wins, because put overwrites.
            if (!StringUtils.isEmpty(hostRule.getHost())) {
               rules.put(hostRule.getHost(), hostRule.getRule());
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(WapRuleManager.class.getName(), e.getMessage());
      } catch (Exception e) {
         LogHelper.error(WapRuleManager.class.getName(), e.getMessage());
      }
   }
}
