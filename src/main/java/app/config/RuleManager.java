/*
 * Holds the body parsing rules keyed by site host, loaded from the stored RuleConfig. update
 * receives a RuleConfig action from ConfigUpdater and stores it when its version is newer. It then
 * replaces the singleton with a fresh instance that reads the stored copy back, and points
 * BookPageParser.ruleMap at the new map.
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
 * 正文解析规则，按站点host索引
 * <ul>
 * <li>cfid=rule.config
 * <li>cfname=config
 * </ul>
 */
public class RuleManager implements ConfigUpdater.ConfigHandler {

   /**
    * Mutable on purpose: ListRuleManager adds the rules of redirect hosts into this map.
    */
   public HashMap<String, ReaderConfig.Rule> rules;

   public int version = 0;

   public static RuleManager instance;

   /**
    * Created on first use. After update replaces instance, a caller that kept the old one still
    * sees the old map.
    */
   public static RuleManager getInstance() {
      if (instance == null) {
         instance = new RuleManager();
      }
      return instance;
   }

   public RuleManager() {
      rules = new HashMap<String, ReaderConfig.Rule>();
      loadConfig();
   }

   public static void clearCache() {
      ConfigStore.clear("rule.config", "config");
   }

   @Override
   public void update(Packet.Action action) {
      try {
         if ("RuleConfig".equals(action.getName())) {
            // Equal or older versions are ignored; version stays 0 when nothing could be loaded,
            // so any positive version is accepted then.
            if (action.getVersion() > version) {
               ReaderConfig.RuleConfig config = ReaderConfig.RuleConfig.parseFrom(action.getData());
               ConfigStore.write("rule.config", "config", config.toByteArray());
               // The parser caches the map in a static field, so it is pointed at the new one.
               instance = new RuleManager();
               BookPageParser.ruleMap = instance.getRules();
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(RuleManager.class.getName(), e.getMessage());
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
      return "RuleConfig";
   }

   public HashMap<String, ReaderConfig.Rule> getRules() {
      return rules;
   }

   public final void loadConfig() {
      try {
         if (!ConfigStore.exists("rule.config", "config")) {
            RuleManager.clearCache();
         }
         // A failed read or parse is logged and leaves the map and version as they were, which for
         // a new instance means empty and 0.
         ReaderConfig.RuleConfig config = ReaderConfig.RuleConfig.parseFrom(ConfigStore.read("rule.config",
               "config"));
         this.version = config.getConfigversion();
         // The map is cleared only after a successful parse. A host listed twice keeps its last
         // rule, and entries without a host are skipped.
         rules.clear();
         List<ReaderConfig.HostRule> hostRules = config.getRulesList();
         for (ReaderConfig.HostRule hostRule : hostRules) {
            if (!StringUtils.isEmpty(hostRule.getHost())) {
               rules.put(hostRule.getHost(), hostRule.getRule());
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(RuleManager.class.getName(), e.getMessage());
      } catch (Exception e) {
         LogHelper.error(RuleManager.class.getName(), e.getMessage());
      }
   }
}
