/*
 * Loads native express ads for a configured ad place and inserts them into a host list at fixed
 * intervals, remembering where each ad went. loadAds reads the place's AdDetail entries from
 * AdConfigManager and requests from at most one of them; its callback places the returned views
 * through the AdListHost and records them in adViews and viewPositions. loadAdThrottled limits
 * reloads to one per two minutes and swaps old ads out, while loadAdByType uses the loading flag
 * to keep its requests from overlapping.
 */
package app.ad.feed;

import android.app.Activity;
import android.view.View;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import app.common2.AppUtil;
import app.config.AdConfigManager;
import proto.ReaderConfig;

public class NativeAdLoader {

    /**
     * Implemented by the list that shows the ads: it reports its item count, inserts or removes an
     * ad view at a position, drops all ads and redraws on notifyUpdate.
     */
    public interface AdListHost{
        int getDataCount();
        void addADViewToPosition(int position, View adView);
        void removeADView(int position, View adView);
        void clearADView();
        void notifyUpdate();
    }

    /**
     * Maps each placed ad view to its insertion index so onADClosed can tell the host which
     * position to remove.
     */
    public HashMap<NativeExpressADView, Integer> viewPositions = new HashMap<>();
    public List<NativeExpressADView> adViews = new ArrayList<>();
    public Long lastLoadTime;
    /**
     * Index from which the next batch is placed; after each load it becomes the host's item count,
     * and clearAds or a refresh with nothing placed resets it to 0.
     */
    public int adOffset = 0;

    /**
     * Set by loadAdByType and cleared when a load finishes, fails or never starts, so further
     * loadAdByType calls are ignored meanwhile.
     */
    public boolean loading = false;
    public boolean refreshEnabled = false;

    public NativeAdLoader(){ }

    public NativeAdLoader(boolean refreshEnabled){
        this.refreshEnabled = refreshEnabled;
    }

    public void loadAdThrottled(final Activity context, final int adPlace, final AdListHost host){

        // The first call only records the time and loads at once, without replacing ads, only when
        // refreshEnabled is true. Later calls within 120000 ms of the recorded time return; after
        // that the time is reset and ads reload with refresh set.
        if(lastLoadTime == null){
            lastLoadTime = System.currentTimeMillis();
            if(!refreshEnabled){
                return;
            }
            loadAds(context, adPlace, host, false);
        }else{
            if(System.currentTimeMillis() - lastLoadTime < 2 * 60 * 1000){
                return;
            }
            lastLoadTime = System.currentTimeMillis();
            loadAds(context, adPlace, host, true); // 换广告
        }
    }

    public void loadAdByType(Activity context, int adType, AdListHost host) {
        if(loading){
            return ;
        }
        loading = true;
        // Ad types 1 to 5 map to ad places 12 to 16; any other type clears loading again because
        // no request starts.
        switch (adType){
            case 1:
                loadAds(context, 12, host, false);
                break;
            case 2:
                loadAds(context, 13, host, false);
                break;
            case 3:
                loadAds(context, 14, host, false);
                break;
            case 4:
                loadAds(context, 15, host, false);
                break;
            case 5:
                loadAds(context, 16, host, false);
                break;
            default:
                loading = false;
                break;

        }
    }

    public void clearAds() {
        // Hands the old list to the background thread and installs a fresh one, so the destroy
        // loop never touches views added afterwards.
        final List<NativeExpressADView> oldViews = adViews;
        new Thread(){
            @Override
            public void run() {
                for(NativeExpressADView adView : oldViews){
                    adView.destroy();
                }
            }
        }.start();

        adViews = new ArrayList<>();
        viewPositions.clear();
        adOffset = 0;
    }

    public void addViewPosition(NativeExpressADView adView, int position) {
        viewPositions.put(adView, position);
    }

    public final void loadAds(final Activity context, final int adPlace, final AdListHost host, final boolean refresh){
        final ReaderConfig.AdDetail[] adDetails = (ReaderConfig.AdDetail[]) AdConfigManager.getInstance().getAdPlaces().get(adPlace);
        boolean loaded=false;
        if(adDetails != null){
            // Each detail passes with probability getPri() percent, since nextInt(100) yields 0 to
            // 99: a pri of 30 passes on rolls below 30. The first passing detail with provider id
            // 2 ends the loop through the break, whether or not it makes a request.
            Random random = new Random();
            for (final ReaderConfig.AdDetail detail : adDetails){
                int priRandom = random.nextInt(100);
                if(priRandom < detail.getPri()){
                    if(detail.getProviderid() == 2){
                        // A request is made only when both the interval and getInfo() are
                        // positive; getInfo() is the argument to loadAD.
                        if(detail.getPer() > 0 && detail.getInfo() > 0){
                            loaded = true;
                            // 广点通
                            NativeExpressAD nativeExpressAD = new NativeExpressAD(context, new ADSize(-1,-2),
                                    AppUtil.extractAppPart(detail.getAppplaceid()), new NativeExpressAD.NativeExpressADListener() {
                                @Override
                                public void onNoAD(AdError adError) {
                                    loading = false;
                                }

                                @Override
                                public void onADLoaded(List<NativeExpressADView> list) {
                                    if(list == null || list.size() == 0){
                                        loading = false;
                                        return;
                                    }
                                    // On a refresh, ads already placed are removed from the host
                                    // and destroyed before the new batch is added; with none
                                    // placed, only the offset is reset.
                                    if(refresh){
                                        if(viewPositions.size() > 0){
                                            host.clearADView();
                                            clearAds();
                                        }else{
                                            adOffset = 0;
                                        }
                                    }
                                    adViews.addAll(list);
                                    // Ad i goes to adOffset + start + i * per, skipping positions
                                    // at or beyond the item count read before insertion: offset 0,
                                    // start 3, per 5 and three ads give 3, 8 and 13, and with 10
                                    // items only 3 and 8 are inserted.
                                    int position = adOffset + detail.getStart();
                                    int interval = detail.getPer();
                                    int dataCount = host.getDataCount();
                                    for(int i =0; i< list.size(); i++){
                                        int addPosition = position + i * interval;

                                        if(addPosition < dataCount){
                                            NativeExpressADView adView = list.get(i);
                                            // video
                                            if(adView.getBoundData().getAdPatternType() == 2){
                                                adView.preloadVideo();
                                            }
                                            viewPositions.put(adView, addPosition);
                                            host.addADViewToPosition(addPosition, adView);
                                        }
                                    }
                                    adOffset = host.getDataCount();

                                    host.notifyUpdate();
                                    loading = false;
                                }

                                @Override
                                public void onRenderFail(NativeExpressADView nativeExpressADView) {
                                }

                                @Override
                                public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                                }

                                @Override
                                public void onADExposure(NativeExpressADView nativeExpressADView) {
                                }

                                @Override
                                public void onADClicked(NativeExpressADView nativeExpressADView) {
                                }

                                @Override
                                public void onADClosed(NativeExpressADView view) {
                                    if(host != null){
                                        Integer position = viewPositions.get(view);
                                        if(position != null){
                                            host.removeADView(position,view);
                                        }
                                    }
                                }

                                @Override
                                public void onADLeftApplication(NativeExpressADView view) {

                                }

                                @Override
                                public void onADOpenOverlay(NativeExpressADView view) {

                                }

                                @Override
                                public void onADCloseOverlay(NativeExpressADView view) {

                                }
                            });

                            nativeExpressAD.loadAD(detail.getInfo());
                        }

                        break;
                    }
                }
            }
        }

        // Without a started request no callback will arrive, so loading is cleared here.
        if(!loaded){
            loading = false;
        }
    }

    /**
     * Destroys every view in adViews but leaves the list and the position map as they are.
     */
    public void destroyAds(){
        for(NativeExpressADView adView : adViews){
            adView.destroy();
        }
    }
}
