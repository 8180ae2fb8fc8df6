/*
 * Splits a dump into background tasks and merges what they return into one operation list. Each
 * non-null collection becomes one task, and items become one task per slice of fifty. Tasks run on
 * a fixed pool sized to the processor count. Results are gathered as tasks finish, so operations
 * from different collections come out in completion order, not in dump order. Filters are only
 * submitted when filter groups are present too, and they receive a map of those groups keyed by
 * id.
 */
package me.welretor.cache;

import android.content.ContentProviderOperation;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.welretor.api.model.v2.DataDump;
import me.welretor.api.model.v2.FilterGroup;
import me.welretor.api.model.v2.Item;
import me.welretor.util.LogUtils;

/** Builds content provider operations for a data dump in parallel batches. */
public class DataDumpCacheManager {
  private static final String TAG = LogUtils.getTag(DataDumpCacheManager.class);
  private static final int ITEM_PER_PARTITION=50;
  
  /**
   * One worker per available processor, read once when the class loads.
   */
  private static int NUMBER_OF_THREADS = Runtime.getRuntime().availableProcessors();

  private final BlockingQueue<Runnable> mBatchWorkQueue=new LinkedBlockingQueue<Runnable>();
  /**
   * Core and maximum sizes are equal and the queue is unbounded, so surplus tasks wait in the
   * queue and the pool never grows past its core size.
   */
  private final ThreadPoolExecutor mBatchThreadPool = new ThreadPoolExecutor(
      NUMBER_OF_THREADS, NUMBER_OF_THREADS, 1, TimeUnit.SECONDS, mBatchWorkQueue);
  
  public DataDumpCacheManager() {
    // Starting the workers here spares the first addTasks call the cost of creating threads.
    mBatchThreadPool.prestartAllCoreThreads();
  }
  
  public ArrayList<ContentProviderOperation> addTasks(DataDump dataDump) {
    // Counts futures to collect later; it must rise once per submit, or the take loop waits for a
    // task that was never sent or leaves results uncollected.
    int submittedTask=0;
    CompletionService<ArrayList<ContentProviderOperation>> ecs = new ExecutorCompletionService<ArrayList<ContentProviderOperation>>(
        mBatchThreadPool);
    ArrayList<ContentProviderOperation> batch=new ArrayList<ContentProviderOperation>();
    
    if(dataDump.getLists()!=null) {
      submittedTask++;
      ecs.submit(new BatchCallable(dataDump.getLists()));
    }
    if(dataDump.getFilters()!=null && dataDump.getFilterGroups()!=null) {
      submittedTask++;
      // Filter creators look up their group by id in this map; if two groups share an id, the
      // later one wins.
      Map<String,FilterGroup> filterGroupMap = new HashMap<String,FilterGroup>();
      for(FilterGroup fg : dataDump.getFilterGroups()) {
        filterGroupMap.put(fg.getId(), fg);
      }
      ecs.submit(new BatchCallable(dataDump.getFilters(),filterGroupMap));
    }
    if(dataDump.getUserGroups()!=null) {
      submittedTask++;
      ecs.submit(new BatchCallable(dataDump.getUserGroups()));
    }
    if(dataDump.getSurveys()!=null) {
      submittedTask++;
      ecs.submit(new BatchCallable(dataDump.getSurveys()));
    }
    if(dataDump.getSurveyQuestions()!=null) {
      submittedTask++;
      ecs.submit(new BatchCallable(dataDump.getSurveyQuestions()));
    }
    if(dataDump.getItems()!=null) {
      List<Item> items=dataDump.getItems();
      for(int i =0;i<items.size();i+=ITEM_PER_PARTITION) {
        submittedTask++;
        // With 120 items the slices are [0,50), [50,100) and [100,120), since the last end is
        // min(50, 20)+100. Each slice is a view backed by the items list.
        List<Item> sublist= items.subList(i, Math.min(ITEM_PER_PARTITION, items.size()-i)+i);
        ecs.submit(new BatchCallable(sublist));
      }
    }
    if(dataDump.getItemRelationships()!=null) {
      submittedTask++;
      ecs.submit(new BatchCallable(dataDump.getItemRelationships()));
    }
    if(dataDump.getItemFiles()!=null) {
      submittedTask++;
      ecs.submit(new BatchCallable(dataDump.getItemFiles()));
    }
    if(dataDump.getFiles()!=null) {
      submittedTask++;
      ecs.submit(new BatchCallable(dataDump.getFiles()));
    }
    // Stops collecting at the first failed task and returns what was gathered so far
    for (int i = 0; i < submittedTask; i++) {
      try {
        // take blocks until the next task finishes, whichever it is.
        Future<ArrayList<ContentProviderOperation>> r = ecs.take();
        ArrayList<ContentProviderOperation> operations = r.get();
        if(operations!=null) {
          batch.addAll(operations);
        } else {
          Log.e(TAG,"operations is null");
        }
      } catch (InterruptedException e) {
        Log.e(TAG, e.getMessage(), e);
        // Tasks not yet taken keep running in the pool, and their results are dropped.
        break;
      } catch (ExecutionException e) {
        Log.e(TAG, e.getMessage(), e);
        break;
      }
    }
    return batch;
  }

}
