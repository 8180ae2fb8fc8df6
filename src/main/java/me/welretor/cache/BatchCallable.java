/*
 * Gathers the content provider operations of every creator in a list into one list, as a Callable
 * so the work can run on an executor. The varargs given at construction are passed unchanged to
 * each creator.
 */
package me.welretor.cache;

import android.content.ContentProviderOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import me.welretor.api.model.v2.BatchValueCreater;
import me.welretor.util.LogUtils;

public class BatchCallable implements Callable<ArrayList<ContentProviderOperation>> {
  private static final String TAG = LogUtils.getTag(BatchCallable.class);
  static final int BATCH_STATE_COMPLETED = 1;
  
  private final Object[] args;
  private final List<? extends BatchValueCreater> mBatchValueCreater;
  
  public BatchCallable(List<? extends BatchValueCreater> creater, Object... args) {
    mBatchValueCreater = creater;
    this.args = args;
  }

  @Override
  public ArrayList<ContentProviderOperation> call() throws Exception {
    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    for (BatchValueCreater creater : mBatchValueCreater) {
      // Creators run one after another on the calling thread, and their operations keep list
      // order; an exception from any creator ends the call without a result.
      batch.addAll(creater.getContentProviderOperation(args));
    }
    return batch;
  }

   interface BatchRunnnableCallBacks {
    ArrayList<ContentProviderOperation> createBatch();

    void onBatchingComplete();
  }
}
