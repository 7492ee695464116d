/*
 * Holds the ad configuration, parsed from the protobuf stored under "ad.config"/"config": an array
 * of ad details per place, plus an SDK app id. The constructor reads that stored copy, so a new
 * instance reflects whatever was last written. update is called by ConfigUpdater; for a newer
 * server version it writes the new bytes, replaces the static instance and initializes the ad SDK.
 * Loading also sets the two priority flags in Config, and any failure during loading is only
 * logged.
 */
package app.config;

import android.util.SparseArray;

import app.common2.AppUtil;
import app.log.LogHelper;
import app.storage2.ConfigStore;

import com.google.protobuf.InvalidProtocolBufferException;
import com.qq.e.comm.managers.GDTADManager;
import com.zalratec.ReaderApplication;
import com.utils.config.Config;

import java.util.List;

import proto.Packet;
import proto.ReaderConfig;

/**
 * <ul>
 * <li>cfid=ad.config
 * <li>cfname=config
 * </ul>
 */
public class AdConfigManager implements ConfigUpdater.ConfigHandler {

   /**
    * Stays 0 when nothing is stored, so any server version above 0 is accepted.
    */
   public int configVersion = 0;

   /**
    * Keyed by place id; places with no details are left out.
    */
   public SparseArray<ReaderConfig.AdDetail[]> adPlaces = new SparseArray<ReaderConfig.AdDetail[]>();

   public SparseArray<String> appIds = new SparseArray<String>();

   public static AdConfigManager instance;

   /**
    * Created lazily without synchronization; update replaces it, so code holding an older
    * reference keeps the old data.
    */
   public static AdConfigManager getInstance() {
      if (instance == null) {
         instance = new AdConfigManager();
      }
      return instance;
   }

   @SuppressWarnings("deprecation")
   public AdConfigManager() {
      ReaderConfig.AdConfig config;
      try {
         if (ConfigStore.exists("ad.config", "config")) {
            config = ReaderConfig.AdConfig.parseFrom(ConfigStore.read("ad.config", "config"));
            this.configVersion = config.getConfigversion();
            // When the config forces priority, both flags take the server values. Otherwise a flag
            // that is already true stays true, and only a false flag is overwritten from the
            // config.
            boolean priorityforce = config.getMepriorityforce();
            if (priorityforce) {
               Config.mePriorityTag = config.getMeprioritytag();
               Config.mePrioritySearch = config.getMeprioritysearch();
            }
            else {
               if (!Config.mePriorityTag)
                  Config.mePriorityTag = config.getMeprioritytag();
               if (!Config.mePrioritySearch)
                  Config.mePrioritySearch = config.getMeprioritysearch();
            }
            adPlaces.clear();
            appIds.clear();
            List<ReaderConfig.AdPlace> adplacesList = config.getAdplacesList();
            // Only the first matching detail, across all places, supplies the app id stored under
            // key 2.
            boolean haveTencentAppId = false;
            for (ReaderConfig.AdPlace adPlace : adplacesList) {
               int placeid = adPlace.getPlaceid();
               List<ReaderConfig.AdDetail> addetails = adPlace.getAddetailList();
               if (addetails.size() > 0) {
                  ReaderConfig.AdDetail[] adDetails = addetails.toArray(new ReaderConfig.AdDetail[addetails.size()]);
                  adPlaces.put(placeid, adDetails);
                  if (!haveTencentAppId) {
                     for (ReaderConfig.AdDetail adDetail : adDetails) {
                        if (adDetail.getProviderid() == 2 || adDetail.getProviderid() == 5
                              || adDetail.getProviderid() == 7 || adDetail.getProviderid() == 6) {
                           appIds.put(2, AppUtil.getTencentAppId(adDetail.getAppplaceid()));
                           haveTencentAppId = true;
                           break;
                        }
                     }
                  }
               }
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(AdConfigManager.class.getName(), e.getMessage());
      } catch (Exception e) {
         LogHelper.error(AdConfigManager.class.getName(), e.getMessage());
      }
   }

   @Override
   public void update(Packet.Action action) {
      ReaderConfig.AdConfig config;
      try {
         if ("AdConfigV3".equals(action.getName())) {
            // Equal or older versions are ignored. The bytes are stored before the new instance is
            // built because its constructor reads them back from ConfigStore.
            if (action.getVersion() > configVersion) {
               config = ReaderConfig.AdConfig.parseFrom(action.getData());
               ConfigStore.write("ad.config", "config", config.toByteArray());
               instance = new AdConfigManager();
               // Init Tencent Ad
               instance.initSdk();
            }
         }
      } catch (InvalidProtocolBufferException e) {
         LogHelper.error(AdConfigManager.class.getName(), e.getMessage());
      }
   }

   @Override
   public int getVersion() {
      return this.configVersion;
   }

   public SparseArray<ReaderConfig.AdDetail[]> getAdPlaces() {
      return adPlaces;
   }

   @Override
   public boolean isEnabled() {
      return true;
   }

   @Override
   public String getName() {
      return "AdConfigV3";
   }

   public void initSdk() {
      // Skipped once the SDK reports it is initialized, so an app id from a later config is not
      // applied.
      if (!com.qq.e.comm.managers.GDTADManager.getInstance().isInitialized()) {
         String appId = appIds.get(2);
         if (appId != null) {
            com.qq.e.comm.managers.GDTADManager.getInstance()
                  .initWith(ReaderApplication.getAppContext(), appId);
         }
      }
   }
}
