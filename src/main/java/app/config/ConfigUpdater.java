/*
 * Fetches configuration updates from the server in one background request. Each handler reports
 * its name and current version, and the request lists them all. The server answers with actions,
 * and each action is routed by name to its handler's update. The handlers are manager singletons
 * that replace their own static instance when they accept a newer version, so the next round
 * reports the new versions. startUpdate allows only one task at a time.
 */
package app.config;

import android.os.AsyncTask;

import app.common2.AppUtil;
import app.log.LogHelper;
import app.network.HttpUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import proto.Packet;

/**
 * 配置文件管理器
 */
public class ConfigUpdater {

   public static final String TAG = "d.d.h.c";

   public static ConfigUpdater instance;

   public UpdateTask updateTask;

   public static ConfigUpdater getInstance() {
      if (instance == null) {
         instance = new ConfigUpdater();
      }
      return instance;
   }

   public ConfigUpdater() {
   }

   public void startUpdate() {
      // A task that is still running is left alone rather than starting a second request.
      if (!AppUtil.isTaskFinished(updateTask)) {
         return;
      }
      updateTask = new UpdateTask();
      AppUtil.executeParallel(updateTask);
   }

   /**
    * 注册所有的配置
    */
   public final HashMap<String, ConfigHandler> collectHandlers() {
      // Keyed by getName(), which must match the action names the server returns, because
      // responses are routed through this map.
      HashMap<String, ConfigHandler> handlers = new HashMap<String, ConfigHandler>();
      ConfigHandler urlManager = UrlManager.getInstance();
      if (urlManager != null) {
         handlers.put(urlManager.getName(), urlManager);
      }
      ConfigHandler categoryManager = BookCategoryManager.getInstance();
      if (categoryManager != null) {
         handlers.put(categoryManager.getName(), categoryManager);
      }
      ConfigHandler ruleManager = RuleManager.getInstance();
      if (ruleManager != null) {
         handlers.put(ruleManager.getName(), ruleManager);
      }
      ConfigHandler listRuleManager = ListRuleManager.getInstance();
      if (listRuleManager != null) {
         handlers.put(listRuleManager.getName(), listRuleManager);
      }
      ConfigHandler wapRuleManager = WapRuleManager.getInstance();
      if (wapRuleManager != null) {
         handlers.put(wapRuleManager.getName(), wapRuleManager);
      }
      ConfigHandler webConfig = WebConfigManager.getInstance();
      if (webConfig != null) {
         handlers.put(webConfig.getName(), webConfig);
      }
      ConfigHandler adConfig = AdConfigManager.getInstance();
      if (adConfig != null) {
         handlers.put(adConfig.getName(), adConfig);
      }
      return handlers;
   }

   public final byte[] buildRequest(HashMap<String, ConfigHandler> handlers) {
      Packet.ReqPacket.Builder reqPacket = Packet.ReqPacket.newBuilder();
      Set<Map.Entry<String, ConfigHandler>> entrySet = handlers.entrySet();
      for (Map.Entry<String, ConfigHandler> entry : entrySet) {
         ConfigHandler handler = entry.getValue();
         // Disabled handlers are left out of the request.
         if (handler != null && handler.isEnabled()) {
            Packet.Action.Builder action = Packet.Action.newBuilder();
            action.setName(handler.getName());
            action.setVersion(handler.getVersion());
            reqPacket.addReqActions(action.build());
         }
      }
      Packet.ReqPacket pkt = reqPacket.build();
      return pkt.toByteArray();
   }

   /**
    * An inner class, so that doInBackground can call the outer collectHandlers and buildRequest.
    */
   public class UpdateTask extends AsyncTask<Object, Object, Boolean> {

      @Override
      public Boolean doInBackground(Object... params) {
         HashMap<String, ConfigHandler> handlers = collectHandlers();
         boolean success = false;
         try {
            byte[] req = buildRequest(handlers);
            byte[] bs = HttpUtils.postBytes(UrlManager.getInstance().getFullUrl("CONFIG_URL"), req,
                  5000);
            Packet.ResPacket resPacket = Packet.ResPacket.parseFrom(bs);
            // A nonzero rescode returns false and applies nothing; success reflects only the
            // response code, not whether each update worked.
            if (resPacket.getRescode() == 0) {
               success = true;
               List<Packet.Action> actions = resPacket.getResActionsList();
               for (Packet.Action action : actions) {
                  // Actions whose names are not in the map are ignored.
                  ConfigHandler handler = handlers.get(action.getName());
                  if (handler != null) {
                     LogHelper.debug(TAG, "update:" + action.getName() + " to:" + action.getVersion());
                     handler.update(action);
                  }
               }
            }
         } catch (Exception e) {
            // Network and parse failures are logged and return false; updates already applied
            // before the failure stay in place.
            LogHelper.error(TAG, e.getMessage());
         }
         return success;
      }
   }

   public interface ConfigHandler {

      void update(Packet.Action action);

      int getVersion();

      boolean isEnabled();

      String getName();
   }
}
