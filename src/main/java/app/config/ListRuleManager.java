/*
 * Keeps list-page rules indexed by host and by secondary host, loaded from the protobuf stored
 * under "listrule.config"/"config". When ConfigUpdater delivers a newer "ListRuleConfig", update
 * stores it, builds a new instance and points BookPageParser's two static maps at the new
 * instance's maps. Loading also copies RuleManager's rule for a host onto that host's secondary
 * 301 host when no rule exists for it yet.
 */
package app.config;

import com.google.protobuf.InvalidProtocolBufferException;

import app.selmerex.BookPageParser;
import app.log.LogHelper;
import app.storage2.ConfigStore;
import app.util.StringUtils;

import java.util.HashMap;
import java.util.List;

import proto.Packet;
import proto.ReaderConfig;

/**
 * <ul>
 * <li>cfid=listrule.config
 * <li>cfname=config
 * <ul>
 */
public class ListRuleManager implements ConfigUpdater.ConfigHandler {

   public HashMap<String, ReaderConfig.ListRule> rulesByHost;

   /**
    * Holds both secondaryhost and secondary301Host keys; a later rule with the same key overwrites
    * an earlier one.
    */
   public HashMap<String, ReaderConfig.ListRule> rulesBySecondaryHost;

   public int version = 0;

   public static ListRuleManager instance;

   public static ListRuleManager getInstance() {
      if (instance == null) {
         instance = new ListRuleManager();
      }
      return instance;
   }

   public ListRuleManager() {
      rulesByHost = new HashMap<String, ReaderConfig.ListRule>();
      rulesBySecondaryHost = new HashMap<String, ReaderConfig.ListRule>();
      // The maps are created before loadConfig fills them, so a failed load leaves them empty or
      // partly filled but not null.
      loadConfig();
   }

   public static void clearCache() {
      ConfigStore.clear("listrule.config", "config");
   }

   @Override
   public void update(Packet.Action action) {
      try {
         if ("ListRuleConfig".equals(action.getName())) {
            if (action.getVersion() > version) {
               ReaderConfig.ListRuleTranConfig config = ReaderConfig.ListRuleTranConfig.parseFrom(action.getData());
               ConfigStore.write("listrule.config", "config", config.toByteArray());
               instance = new ListRuleManager();
               // BookPageParser keeps its own references, so it has to be repointed after each
               // replacement or it keeps reading the old maps.
               BookPageParser.listRuleMap = instance.getRulesByHost();
               BookPageParser.listRuleMapExtra = instance.getRulesBySecondaryHost();
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(ListRuleManager.class.getName(), e.getMessage());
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
      return "ListRuleConfig";
   }

   public HashMap<String, ReaderConfig.ListRule> getRulesByHost() {
      return rulesByHost;
   }

   public HashMap<String, ReaderConfig.ListRule> getRulesBySecondaryHost() {
      return rulesBySecondaryHost;
   }

   public final void loadConfig() {
      ReaderConfig.ListRuleTranConfig config;
      try {
         if (!ConfigStore.exists("listrule.config", "config")) {
            ListRuleManager.clearCache();
         }
         config = ReaderConfig.ListRuleTranConfig.parseFrom(ConfigStore.read("listrule.config",
               "config"));
         this.version = config.getConfigversion();
         rulesByHost.clear();
         List<ReaderConfig.ListRule> rules = config.getRulesList();
         // Aliases are added to the map returned by RuleManager.getRules().
         HashMap<String, ReaderConfig.Rule> rules2 = RuleManager.getInstance().getRules();
         for (ReaderConfig.ListRule rule : rules) {
            rulesByHost.put(rule.getHost(), rule);
            if (!StringUtils.isEmpty(rule.getSecondaryhost())) {
               rulesBySecondaryHost.put(rule.getSecondaryhost(), rule);
            }
            if (!StringUtils.isEmpty(rule.getSecondary301Host())) {
               String secondary301Host = rule.getSecondary301Host();
               rulesBySecondaryHost.put(secondary301Host, rule);
               // Example: for host "a" with secondary301Host "b", if rules2 has no rule for "b"
               // but has one for "a", then "b" gets a's rule. An existing rule for "b" is kept,
               // and if "a" has none either, nothing is added.
               ReaderConfig.Rule rulenof301 = rules2.get(secondary301Host);
               if (rulenof301 == null) {
                  ReaderConfig.Rule maincpr = rules2.get(rule.getHost());
                  if (maincpr != null) {
                     rules2.put(secondary301Host, maincpr);
                  }
               }
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(ListRuleManager.class.getName(), e.getMessage());
      } catch (Exception e) {
         LogHelper.error(ListRuleManager.class.getName(), e.getMessage());
      }
   }
}
