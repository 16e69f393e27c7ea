/*
 * Measures wall-clock time for nested, named sections and logs the results as FINE messages. start
 * pushes a timer; interrupt logs the time since the top timer's last checkpoint and moves that
 * checkpoint. stop pops the top timer, logs the time since the last checkpoint if interrupt was
 * called, then logs the total.
 */
package com.ellefen.xquery.util;

import java.util.ArrayList;

/**
 * Keeps a stack of nested timers and logs through com.ellefen.xquery.timing only when FINE is
 * loggable. Pair start and stop while the level is unchanged. A stop with no matching start fails
 * on the empty list.
 */
public class LogTimer {

  private static Logger logger = LogManager.getInstance().comEllefenXqueryTiming;

  private static class Timer {
    /**
     * time is the start and interrupt is the last checkpoint; the two stay equal until interrupt
     * is first called.
     */
    private long time;
    private long interrupt;
    private String msg;

    Timer(long time, String msg) {
      this.time = time;
      this.interrupt = time;
      this.msg = msg;
    }
  }

  private static ArrayList allTimer = new ArrayList();

  public static void start(String msg) {
    if (logger.isLoggable()) {
      long time = System.currentTimeMillis();
      Timer timer = new Timer(time, msg);
      allTimer.add(timer);
    }
  }

  public static void stop() {
    if (logger.isLoggable()) {
      stop(null);
    }
  }

  public static void stop(String msg) {
    if (logger.isLoggable()) {
      assert allTimer.isEmpty() == false;
      int size = allTimer.size();
      Timer timer = (Timer) allTimer.remove(size - 1);
      long time = timer.time;
      long interrupt = timer.interrupt;
      long timeStop = System.currentTimeMillis();

      String msgRef = timer.msg;
      if (msg != null) {
        msgRef = msgRef + " -> " + msg;
      }

      // For example, start at 0, interrupt at 40 and stop at 100 log 60 for the last segment and
      // then 100 in total; an interrupt in the same millisecond as start skips the segment line.
      if (interrupt != time) {
        logger.log("TIMER -> " + msgRef + " -> Time = "
            + (timeStop - interrupt) + " milliseconds");
      }
      // The total line uses only the start message, without the suffix given to stop.
      msgRef = timer.msg;
      logger.log("TIMER -> " + msgRef + " -> Time = " + (timeStop - time)
          + " milliseconds");
    }
  }

  public static void interrupt(String msg) {
    if (logger.isLoggable()) {
      assert allTimer.isEmpty() == false;
      int size = allTimer.size();
      Timer timer = (Timer) allTimer.get(size - 1);
      long previousInterrupt = timer.interrupt;
      long interrupt = System.currentTimeMillis();
      timer.interrupt = interrupt;

      String msgRef = timer.msg;
      if (msg != null) {
        msgRef = msgRef + " -> " + msg;
      }

      logger.log("TIMER -> " + msgRef + " -> Time = "
          + (interrupt - previousInterrupt) + " milliseconds");
    }
  }
}
