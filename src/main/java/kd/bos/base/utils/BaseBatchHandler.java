/*
 * Splits a list into consecutive sublists of at most a given size and passes each one, in order,
 * to a handler callback. The batches come from List.subList, so they are views that share elements
 * with the source list. The source therefore should not change size while the batches are in use.
 */
package kd.bos.base.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.util.CollectionUtils;

public class BaseBatchHandler {

    /**
     * Default batch size used by the two-argument handle.
     */
    public static final int LIMIT = 1000;

    public static <T> void handle(List<T> srcList, IBaseBatchHandler handler){
        List<List<T>> partitionList = partitionList(srcList, LIMIT);
        for(List<T> batchList: partitionList){
            handler.Handle(batchList);
        }
    }

    public static <T> void handle(List<T> srcList, int limit, IBaseBatchHandler handler){
        List<List<T>> partitionList = partitionList(srcList, limit);
        for(List<T> batchList: partitionList){
            handler.Handle(batchList);
        }
    }

    /**
     * 分组
     */
    public static <T> List<List<T>> partitionList(List<T> srcList, int limit) {
        //判断基本条件
        if(CollectionUtils.isEmpty(srcList)){
            // A null or empty source gives no batches, so the handler is never called.
            return new ArrayList<>(0);
        }

        int size = srcList.size();


        //分组
        if(size <= limit){
            List<List<T>> partitionList = new ArrayList<>(1);
            // The source list itself becomes the single batch, not a copy.
            partitionList.add(srcList);
            return partitionList;
        }

        // Counts one slot past the full batches, e.g. 2500 items with limit 1000 gives 3 and
        // batches 0-1000, 1000-2000, 2000-2500. For 2000 items the count is also 3, and the loop
        // returns at the last slot with two batches.
        int currentIndex = size/limit+1;  //当前的初始下标
        boolean special = size%limit == 0; //是否要判断边界值下标的程序
        List<List<T>> partitionList = new ArrayList<>(currentIndex);
        for(int i = 0; i < currentIndex ;i++){
            List<T> batchList;
            if(i == currentIndex -1){ //到了分批的边界
                if(special){
                    return partitionList;
                }
                batchList = srcList.subList(limit*i, size);
            }else{
                batchList = srcList.subList(limit*i, limit*(i+1));
            }
            partitionList.add(batchList);
        }
        return partitionList;
    }
}
