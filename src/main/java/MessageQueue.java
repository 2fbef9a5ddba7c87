/*
 * Keeps a thread-shared list of animation effects and hands them out one at a time in turn; next
 * blocks on the lock until an item exists, and add wakes a waiting caller. Every method changes
 * the list and the turn index under the same lock.
 */
import java.util.Vector;

public final class MessageQueue
{
  private final Vector items = new Vector();
  private final Object lock = new Object();
  private int index = 0;

  // Blocks until an item is available, then cycles through the items round-robin.
  public final Object next() throws InterruptedException
  {
    synchronized (this.lock)
    {
      while (this.items.size() == 0) {
        this.lock.wait();
      }
      // The index moves before each read and wraps to zero at the end, so with three items it
      // returns 1, 2, 0, 1.
      this.index += 1;
      if (this.index >= this.items.size()) {
        this.index = 0;
      }
      return this.items.elementAt(this.index);
    }
  }

  public final void add(AnimationEffect effect) {
    if (effect == null) {
      throw new NullPointerException("Parameter cannot be null");
    }

    synchronized (this.lock) {
      this.items.addElement(effect);
      // Setting the index to size minus two makes the next call return the new item; with one item
      // the index is -1, so next returns 0.
      this.index = (this.items.size() - 2);
      this.lock.notify();
    }
  }

  public final boolean remove(AnimationEffect effect)
  {
    if (effect == null) {
      throw new NullPointerException("Parameter cannot be null");
    }

    synchronized (this.lock) {
      // Removing an item restarts the turn, so next then returns index 1, or 0 when one item is
      // left.
      this.index = 0;

      return this.items.removeElement(effect);
    }
  }

  public final void clear()
  {
    synchronized (this.lock) {
      this.index = 0;
      this.items.removeAllElements();
    }
  }

  public final void removeFor(Widget widget)
  {
    synchronized (this.lock) {
      this.index = 0;

      // Walking from the end keeps removals from shifting the entries not yet checked.
      for (int i = this.items.size() - 1; i >= 0; i--) {
        AnimationEffect effect = (AnimationEffect)this.items.elementAt(i);
        if (effect.parent == widget)
          this.items.removeElementAt(i);
      }
    }
  }
}
