/*
 * Queues Runnables onto the main thread through one static Handler bound to the main Looper. post
 * wraps the Runnable in a Message tagged MESSAGE_TYPE_RUN and sends it 16 ms later (1000/60 in
 * integer math); handleMessage runs only messages carrying that tag and a non-null object.
 */
package app.ad.feed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Posts runnables to the handler's thread, which is the main thread.
 */
public class MainThreadPoster {
    public static final Handler handler = new MainThreadHandler();

    public static class MainThreadHandler extends Handler{
        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MESSAGE_TYPE_RUN){
                if(msg.obj!=null){
                    ((Runnable) msg.obj).run();
                }
            }
        }
    }

    final static  private int MESSAGE_TYPE_RUN = 1000;

    static public void post(Runnable run){
        Message message = new Message();
        message.what = MESSAGE_TYPE_RUN;
        message.obj = run;
        handler.sendMessageDelayed(message, 1000/60);
    }

}
