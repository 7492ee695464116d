/*
 * Downloads a book's chapters into the local cache for one CacheDownloadJob, using a shared thread
 * pool for fetches and a Handler for bookkeeping. After setJob finds the book's metadata, message
 * 400 starts the job once no earlier batch is running. startJob loads the pending chapters and
 * dispatchBatches hands batches to the pool; each finished batch posts message 200, whose handling
 * saves content, requeues failures, resizes batches, dispatches more and checks for completion.
 * finishJob settles the job's final status, broadcasts DOWNLOAD_FINISH inside the app package and
 * marks the worker finished. Pool threads only fetch and post their result; queue, batch size and
 * failure counts change in the handler's methods.
 */
package app.download;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.zalratec.ReaderApplication;
import com.zalratec.modal.Book;
import com.zalratec.modal.CacheDownloadJob;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.DBBookMeta;

import app.selmerex.BookSourceRouter;
import app.common2.NetworkUtil;
import app.common2.TimeUtil;
import app.log.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheDownloadWorker {

   public static int cpuCount = Runtime.getRuntime().availableProcessors();
   /**
    * Example: with 4 processors the pool keeps 9 core threads and may grow to 13.
    */
   public static final int corePoolSize = 2 * cpuCount + 1;
   public static final int maxPoolSize = 3 * cpuCount + 1;
   public static CacheDownloadWorker instance = null;
   /**
    * Holds up to 512 waiting tasks; with DiscardOldestPolicy a full queue at the thread limit
    * drops the oldest waiting batch to admit the new one.
    */
   public static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(512);
   /**
    * Consecutive active batch results that brought no content; any content resets it to 0, and so
    * does reset.
    */
   public int failLoops = 0;
   /**
    * Chapters per fetch task, kept between 1 and 32 by onBatchResult; reset does not touch it, so
    * it carries over to the next job.
    */
   public int batchSize = 16;
   public DownloadHandler handler = new DownloadHandler();
   /**
    * Chapters still to fetch, taken from job.getCmetas in startJob; null until then.
    */
   public LinkedList<Book.ChapterMeta> pendingChapters = null;
   /**
    * Once true, batch results and finish checks return at once; only reset clears it.
    */
   public boolean finished = false;
   public CacheDownloadJob job = null;
   public DBBookMeta meta = null;

   /**
    * Batches handed to the pool whose result message has not yet been handled.
    */
   public final AtomicInteger runningTasks = new AtomicInteger(0);

   public static final ThreadFactory threadFactory = new ThreadFactory() {
      public final AtomicInteger counter = new AtomicInteger(1);

      @Override
      public Thread newThread(Runnable r) {
         // Numbered worker threads, one step below normal priority.
         Thread th = new Thread(r, "BookDownloadJob #" + counter.getAndIncrement());
         th.setPriority(Thread.NORM_PRIORITY - 1);
         return th;
      }
   };

   public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
      corePoolSize, maxPoolSize,
      5, TimeUnit.MICROSECONDS,
      taskQueue,
      threadFactory,
      new ThreadPoolExecutor.DiscardOldestPolicy()
   );

   public static final String TAG = "d.c.d.e";

   public CacheDownloadWorker() {
   }

   public static CacheDownloadWorker getInstance() {
      if (instance == null) {
         instance = new CacheDownloadWorker();
      }

      return instance;
   }

   /**
    * Polls finishJob every 300 ms through message 500 until it reports the job done.
    */
   public final void scheduleFinishCheck() {
      if (this.finished) {
         return;
      } else {
         if (!this.finishJob()) {
            this.handler.sendEmptyMessageDelayed(500, 300L);
         }

      }
   }

   /**
    * Returns false while batches are still running and the job wants to continue; otherwise it
    * settles the job once and every later call returns true.
    */
   public final boolean finishJob() {
      if (this.finished) {
         return true;
      } else {
         LogHelper.debug(TAG, "check is job finish");
         if (this.runningTasks.get() > 0 && this.job.isContinue()) {
            return false;
         } else {
            LogHelper.debug(TAG, "job finish");
            boolean success = false;
            int status = CacheJob.Status.DELETED.getValue();
            // Success needs a running job, an empty pending queue and the job's success threshold;
            // the job is then deleted and the book's record switched to local mode.
            if (this.job.getStatus() == CacheJob.Status.RUNNING && this.pendingChapters != null && this.pendingChapters.size() == 0 && this.job.isSucThreshold()) {
               success = true;
               this.job.deleteJob();
               BookshelfManager.getInstance().findRecord(this.job.getKey(), this.job.getSrcInfo()).updateLocalMode(true);
            } else if (this.job.getStatus() == CacheJob.Status.DELETED) {
               this.job.deleteJob();
            } else if (this.job.getStatus() == CacheJob.Status.PAUSE) {
               this.job.setStatus(CacheJob.Status.PAUSE);
               status = CacheJob.Status.PAUSE.getValue();
            } else if (!this.job.checkValidAndSetNetType(NetworkUtil.getNetType())) {
               this.job.setStatus(CacheJob.Status.WAITING);
               status = CacheJob.Status.WAITING.getValue();
            } else {
               this.job.setStatus(CacheJob.Status.REFRESH);
               status = CacheJob.Status.REFRESH.getValue();
            }

            Intent intent = new Intent("DOWNLOAD_FINISH");
            intent.putExtra("DOWNLOAD_BOOKID", this.job.getKey());
            intent.putExtra("DOWNLOAD_RESULT", success);
            intent.putExtra("DOWNLOAD_STATUS", status);
            // The receivers are registered as not exported, so the broadcast names this package.
            intent.setPackage(ReaderApplication.getAppContext().getPackageName());
            ReaderApplication.getAppContext().sendBroadcast(intent);
            this.job.finish();
            this.finished = true;
            return true;
         }
      }
   }

   /**
    * Returns false without dispatching once failLoops passes 6. Example otherwise: 40 pending with
    * batchSize 16 yields tasks of 16, 16 and 8, unless runningTasks reaches corePoolSize first.
    */
   public final boolean dispatchBatches() {
      boolean dispatched = false;
      if (this.failLoops > 6) {
         LogHelper.debug(TAG, "task finish failloop:" + this.failLoops);
         return false;
      } else {
         while(!this.finished && this.pendingChapters.size() > 0 && this.job.isContinue()) {
            int pending = this.pendingChapters.size();
            int count = pending;
            if (pending > this.batchSize) {
               count = this.batchSize;
            }

            Book.ChapterMeta[] metas = new Book.ChapterMeta[count];

            for(int i = 0; i < count; ++i) {
               metas[i] = this.pendingChapters.pop();
            }

            if (metas.length != 0) {
               this.downloadBatch(metas);
               dispatched = true;
            }

            // The 200 handler calls this method again after each result, so the rest of the queue
            // goes out as slots free up.
            if (this.runningTasks.get() >= corePoolSize) {
               break;
            }
         }

         return dispatched;
      }
   }

   public final void reset() {
      this.pendingChapters = null;
      this.failLoops = 0;
      this.finished = false;
   }

   /**
    * When prepare fails or no chapters are pending, the job finishes at once; otherwise progress
    * is sent, the finish poll is armed, and a start that dispatches nothing finishes the job
    * immediately.
    */
   public final void startJob() {
      this.reset();
      if (!this.job.prepare()) {
         this.finishJob();
      } else {
         this.pendingChapters = this.job.getCmetas();
         if (this.pendingChapters != null && this.pendingChapters.size() != 0) {
            this.sendProgress();
            this.handler.sendEmptyMessageDelayed(500, 300L);
            if (!this.dispatchBatches()) {
               this.finishJob();
            }

         } else {
            this.finishJob();
         }
      }
   }

   public final void sendProgress() {
      Intent intent = new Intent("DOWNLOAD_PROGRESS");
      intent.putExtra("DOWNLOAD_BOOKID", this.job.getKey());
      intent.putExtra("DOWNLOAD_PROGRESS", this.job.getProgress());
      intent.setPackage(ReaderApplication.getAppContext().getPackageName());
      ReaderApplication.getAppContext().sendBroadcast(intent);
   }

   /**
    * Waits in 300 ms steps through message 300 while batches are running, then posts 400 so the
    * job starts only after outstanding batches have come back.
    */
   public final void scheduleNextCheck() {
      if (this.runningTasks.get() > 0) {
         this.handler.sendEmptyMessageDelayed(300, 300L);
      } else {
         this.handler.sendEmptyMessage(400);
      }
   }

   /**
    * The task fetches on a pool thread: fetchChapters fills contents and retryMetas, and the timed
    * result goes back to the handler as message 200.
    */
   public final void downloadBatch(final Book.ChapterMeta[] metas) {
      Runnable task = new Runnable() {
         @Override
         public void run() {
            long start = TimeUtil.getCurrentMillis();
            ArrayList<Book.ChapterContent> contents = new ArrayList<Book.ChapterContent>();
            ArrayList<Book.ChapterMeta> retryMetas = new ArrayList<Book.ChapterMeta>();
            boolean allOk = BookSourceRouter.fetchChapters(CacheDownloadWorker.this.meta,
               CacheDownloadWorker.this.job.getSrcInfo(),
               metas, contents, retryMetas);
            CacheDownloadWorker.DownloadBatch batch = new CacheDownloadWorker.DownloadBatch();
            batch.metas = metas;
            batch.contents = contents;
            batch.retryMetas = retryMetas;
            batch.allOk = allOk;
            batch.elapsedMs = (int)(TimeUtil.getCurrentMillis() - start);
            Message message = new Message();
            message.what = 200;
            message.obj = batch;
            CacheDownloadWorker.this.handler.sendMessage(message);
         }
      };
      // Counted before execute, so a finish check between submit and run still sees the batch as
      // running.
      this.runningTasks.getAndIncrement();
      executor.execute(task);
   }

   public final void onBatchResult(CacheDownloadWorker.DownloadBatch batch) {
      if (this.finished) {
         return;
      } else {
         boolean active;
         // When the job has stopped and is not paused, everything the batch brought is discarded;
         // a paused job still saves what arrived.
         if (!this.job.isContinue()) {
            active = false;
            if (this.job.getStatus() != CacheJob.Status.PAUSE) {
               batch.allOk = false;
               batch.contents.clear();
               batch.retryMetas.clear();
            }
         } else {
            active = true;
         }

         if (batch.contents.size() > 0) {
            this.failLoops = 0;
            Iterator iterator = batch.contents.iterator();

            while(iterator.hasNext()) {
               Book.ChapterContent content = (Book.ChapterContent)iterator.next();
               BookCacheManager.getInstance().saveChapterContent(content.mCid, this.job.getKey(), content);
               this.job.downloadJobPlus();
            }
         } else if (active) {
            ++this.failLoops;
         }

         // A full success sends progress only while the job is active; after a partial failure,
         // chapters are requeued only while failLoops is at most 2, and past that they are dropped
         // from the queue.
         if (batch.allOk) {
            if (active) {
               this.sendProgress();
            }
         } else if (this.failLoops <= 2) {
            // queue the chapters again for another try
            Iterator iterator;
            // With no retry list from fetchChapters, the whole batch goes back in the queue.
            if (batch.retryMetas.size() == 0) {
               for(int i = 0; i < batch.metas.length; ++i) {
                  this.pendingChapters.offer(batch.metas[i]);
               }
            } else {
               for(iterator = batch.retryMetas.iterator(); iterator.hasNext(); this.pendingChapters.offer((Book.ChapterMeta)iterator.next())) {
               }
            }
         }

         // adapt the batch size to how long the last batch took
         if (batch.elapsedMs > 8000) {
            int half = this.batchSize / 2;
            if (half > 1) {
               this.batchSize /= 2;
            } else {
               this.batchSize = 1;
            }
         } else if (batch.elapsedMs < 3000) {
            if (this.batchSize * 2 < 32) {
               this.batchSize *= 2;
            } else {
               this.batchSize = 32;
            }
         }

      }
   }

   /**
    * Loads the metadata that fetch tasks pass to BookSourceRouter; a null job or missing metadata
    * schedules nothing, so the job does not start from here.
    */
   public void setJob(CacheDownloadJob job) {
      this.job = job;
      if (this.job != null) {
         this.meta = BookCacheManager.getInstance().getBookMeta(this.job.getKey());
         if (this.meta != null) {
            this.sendProgress();
            this.scheduleNextCheck();
         }
      }
   }

   /**
    * One task's fetch result, carried from the pool thread to the handler.
    */
   public class DownloadBatch {
      public ArrayList<Book.ChapterContent> contents;
      public ArrayList<Book.ChapterMeta> retryMetas;
      public Book.ChapterMeta[] metas;
      public boolean allOk;
      public int elapsedMs;
   }

   // 100: finish check, 200: batch result, 300: wait for running tasks, 400: start job, 500: retry finish check
   public class DownloadHandler extends Handler {
      @Override
      public void handleMessage(Message message) {
         int what = message.what;
         if (what != 100) {
            if (what != 200) {
               if (what != 300) {
                  if (what != 400) {
                     if (what == 500) {
                        scheduleFinishCheck();
                     }

                  } else {
                     startJob();
                  }
               } else {
                  scheduleNextCheck();
               }
            } else {
               CacheDownloadWorker.DownloadBatch batch = (CacheDownloadWorker.DownloadBatch)message.obj;
               if (batch != null) {
                  CacheDownloadWorker.this.onBatchResult(batch);
               }

               // The count drops before dispatchBatches runs, so the freed slot counts against
               // corePoolSize and a final batch lets finishJob settle the job.
               CacheDownloadWorker.this.runningTasks.getAndDecrement();
               CacheDownloadWorker.this.dispatchBatches();
               CacheDownloadWorker.this.finishJob();
            }
         } else {
            CacheDownloadWorker.this.finishJob();
         }

      }
   }
}
