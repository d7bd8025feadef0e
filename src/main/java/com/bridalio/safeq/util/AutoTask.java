/*
 * Runs a Runnable on a java.util.Timer, once after a delay in seconds or repeatedly at a fixed
 * rate when the period is positive. startTimer cancels any pending task and schedules a fresh one
 * on the same timer. stopTimer cancels only that task, so the timer can be restarted, while
 * cleanup cancels the timer itself, after which startTimer only logs an error. The public methods
 * are synchronized on the instance, so the task, timer and active flag change together.
 */
package com.bridalio.safeq.util;

import eu.bridalio.logger.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class AutoTask {

    private TimerTask  timerTask;

    private Timer      timer;
    private final Runnable     task;
    private final String name;
    private long       triggerDelay; //in seconds
    /**
     * A period of 0, the three-argument constructor's default, or any negative value makes
     * startTimer schedule a single run.
     */
    private long       period; //in seconds
    private boolean active;

    public AutoTask(Runnable task, long trigger, String name, long period){
        this(task, trigger, name);
        this.period = period;
    }

    public AutoTask(Runnable task, long trigger, String name){
        this.task = task;
        // Timer(false) gives a non-daemon thread, which keeps running until cleanup cancels the
        // timer.
        this.timer = new Timer(false);
        this.triggerDelay = trigger;
        this.name = name;
        this.period = 0L;
    }


    /**
     * A new TimerTask is needed on every start because a TimerTask that was scheduled or cancelled
     * cannot be scheduled again.
     */
    private TimerTask getTask() {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // a task that fails once must not end the timer's thread and the schedule with it
                    Logger.writeMessage("Task failed: " + e, name, Logger.ERROR, e);
                }
            }
        };
    }


    public synchronized void startTimer() {
        Logger.writeMessage("(Re)starting timer.", this.name, Logger.DEBUG);
        if (this.timerTask != null){
            this.timerTask.cancel();
        }
        this.timerTask = this.getTask();
        if (this.timer != null){
            if(this.period > 0){
                // Seconds become milliseconds: trigger 5 and period 60 give a first run after 5000
                // ms, then one every 60000 ms, with late runs caught up at fixed rate.
                timer.scheduleAtFixedRate(this.timerTask, this.triggerDelay * 1000, this.period * 1000);
            }else{
                timer.schedule(this.timerTask, this.triggerDelay * 1000);
            }
            this.active = true;
        } else {
            Logger.writeMessage("Timer was already cancelled", this.name, Logger.ERROR);
        }
    }

    public synchronized void stopTimer() {
        if (this.timerTask != null) {
            Logger.writeMessage("Stopping timer.", this.name, Logger.DEBUG);
            this.timerTask.cancel();
            this.timerTask = null;
        }
        this.active = false;
    }

    public synchronized void cleanup() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.active = false;
    }

    /**
     * @return true if schedule (periodic or not) was started
     */
    public synchronized boolean isActive(){
        return this.active;
    }
}
