package com.melnevex.tech.computer.bus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Change notification for bus devices: a device bumps its {@link Signal#revision} whenever its answers change, and rings the
 * bells of whoever watches it.
 */
public final class DeviceWatch {
  private DeviceWatch() {}

  /** A device that can be watched through its signal. */
  public interface Source {
    Signal signal();
  }

  /**
   * One doorbell. The signal rings it; the bell only remembers that it was rung, not how often.
   */
  public static final class Bell {
    private volatile boolean rung;
    private volatile Runnable listener;

    /** Whether the bell was rung since the last {@link #take}. */
    public boolean rung() {
      return rung;
    }

    /** Sets the callback run on each ring. */
    public void listen(Runnable listener) {
      this.listener = listener;
    }

    /** Runs the listener, if any, then marks the bell rung. */
    void ring() {
      // The listener is read once so a concurrent listen() cannot swap it between the check and
      // the call.
      Runnable l = listener;
      if (l != null) l.run();
      // Marked rung after the callback, so a listener that calls take() does not clear this ring.
      synchronized (this) {
        rung = true;
      }
    }

    /** Read and reset in one step. */
    public synchronized boolean take() {
      boolean was = rung;
      rung = false;
      return was;
    }
  }

  /** A device's change counter and the bells watching it, held weakly. */
  public static final class Signal {
    /**
     * Neither the counter nor the bell list is synchronised; changed, listen and forget must share
     * one thread.
     */
    private long revision;
    private final List<WeakReference<Bell>> bells = new ArrayList<>(2);

    /** Number of changes so far; equal across two calls means unchanged. */
    public long revision() {
      return revision;
    }

    /** Counts a change and rings every bell still alive. */
    public void changed() {
      revision++;
      // Collected bells are dropped; walking backwards keeps the indices valid while removing.
      for (int i = bells.size() - 1; i >= 0; i--) {
        Bell b = bells.get(i).get();
        if (b == null) bells.remove(i);
        else b.ring();
      }
    }

    /** Rings the bell on every change, once however often it is added. */
    public void listen(Bell bell) {
      for (int i = bells.size() - 1; i >= 0; i--) {
        Bell b = bells.get(i).get();
        if (b == bell) return; // already listening
        if (b == null) bells.remove(i);
      }
      bells.add(new WeakReference<>(bell));
    }

    /** Stops ringing a bell, dropping collected ones as well. */
    public void forget(Bell bell) {
      // get() is called twice, so a bell collected between the two calls still counts as collected
      // and is removed.
      bells.removeIf(r -> r.get() == null || r.get() == bell);
    }
  }
}
