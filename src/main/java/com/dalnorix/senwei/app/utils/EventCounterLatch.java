/*
 * Counts calls down from a starting number and runs a callback once the count reaches zero or
 * below, without blocking. cancel drops the callback so it never runs.
 */
package com.dalnorix.senwei.app.utils;

/**
 * 类似 CountDownLatch，只是使用回调方式实现，并且更简单.
 * 注意CountDownLatch会阻塞当前线程的执行，而该类不会，该类提供回调。
 */
public class EventCounterLatch {
    private int mCount = 0;
    private Runnable onFinished ;

    public EventCounterLatch(int count,Runnable onFinish){
        this.mCount = count;
        this.onFinished = onFinish;
    }

    public void cutDown(){
        mCount--;
        if(mCount <= 0 && onFinished != null){
            onFinished.run();
            // Clearing the callback means extra cutDown calls past zero do not run it again.
            onFinished = null;
        }
    }

    public void cancel(){
        mCount = 0;
        onFinished = null;
    }
}
