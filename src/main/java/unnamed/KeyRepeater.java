/*
 * Turns key presses into a queue of key codes and adds auto-repeat codes while a key stays down.
 * keyPressed enqueues the code and, if the key's bit is in holdMask, starts tracking it as held.
 * update must be called periodically: it waits holdDelay ms, then enqueues a repeat every
 * repeatDelay ms for as long as the key is still listed in heldKeys, and keyReleased removes it
 * from that list. Consumers pull codes with dequeue. After each accepted press, further presses
 * are ignored until unlock is called.
 */
package unnamed;

public class KeyRepeater implements KeyHandler {
   /**
    * Cleared by each accepted press; while false, keyPressed ignores input until unlock() sets it
    * again, and keyReleased does not touch it.
    */
   private boolean ready = true;
   // 16-entry ring buffer of pending key codes
   private int[] queue = new int[16];
   /**
    * Read index (head) and write index (tail) into queue, kept in 0..15 by masking with 15; head
    * == tail means the queue is empty.
    */
   private int head;
   private int tail;
   private boolean holdEnabled = true;
   /**
    * Bitmask of key codes allowed to auto-repeat; -1 sets every bit, so all keys qualify. A key
    * maps to 1 << keyCode, and Java uses only the low five bits of the shift, so keyCode -1 maps
    * to bit 31.
    */
   private int holdMask = -1;
   /**
    * Milliseconds before repeating starts, followed by the milliseconds between repeats.
    */
   private int holdDelay = 500;
   private int repeatDelay = 100;
   private long lastTime;
   /**
    * Bit of the key currently being repeated, or 0 when none is.
    */
   private int heldMask;
   /**
    * 0 idle, 1 waiting for holdDelay, 2 repeating every repeatDelay.
    */
   private int holdState;
   /**
    * Key codes recorded as down; 0 marks a free slot.
    */
   private int[] heldKeys = new int[16];
   public int currentKey;

   public synchronized void keyPressed(int keyCode) {
      if (this.ready) {
         this.ready = false;
         int mask = 1 << keyCode;
         this.enqueue(keyCode);
         this.lastTime = System.currentTimeMillis();
         // Only keys whose bit is in holdMask start the hold timer, which runs from the lastTime
         // just stored.
         if (this.holdEnabled && (this.holdMask & mask) != 0) {
            this.heldMask = 1 << keyCode;
            this.holdState = 1;
            this.currentKey = keyCode;
            this.addHeld(keyCode);
         } else {
            this.heldMask = 0;
            this.holdState = 0;
         }

      }
   }

   public void unlock() {
      this.ready = true;
   }

   public synchronized void keyReleased(int keyCode) {
      this.removeHeld(keyCode);
   }

   public synchronized int getActiveMask() {
      return this.getHeldBits();
   }

   public synchronized void reset() {
      // Setting head to tail discards the pending codes without clearing the array.
      this.head = this.tail;
      this.lastTime = 0L;
      this.heldMask = 0;
      this.holdState = 0;
      this.clearHeld();
   }

   // Generates repeated key events while a key stays held
   public synchronized void update() {
      int activeMask = this.getActiveMask();
      long now = System.currentTimeMillis();
      long elapsed = now - this.lastTime;
      // Repeating continues only while currentKey is still in heldKeys and its bit matches
      // heldMask; otherwise the hold is dropped.
      if (this.holdEnabled && (activeMask & this.heldMask) != 0) {
         switch(this.holdState) {
         case 1:
            if (elapsed >= this.holdDelay) {
               this.holdState = 2;
               this.lastTime = now;
            }
            break;
         case 2:
            if (elapsed >= this.repeatDelay) {
               // Enqueues the index of heldMask's lowest set bit, which equals the pressed code
               // for codes 0..31. With holdDelay 500 and repeatDelay 100, a key pressed at t=0
               // enters state 2 at the first update at or after 500 ms, then repeats about every
               // 100 ms if update runs that often.
               for(int bit = 0; bit < 32; ++bit) {
                  if ((this.heldMask & 1 << bit) != 0) {
                     this.enqueue(bit);
                     break;
                  }
               }

               this.lastTime = now;
            }
         }
      } else {
         this.heldMask = 0;
         this.holdState = 0;
      }

   }

   public void setHoldDelay(int delay) {
      this.holdDelay = delay;
   }

   public void setRepeatDelay(int delay) {
      this.repeatDelay = delay;
   }

   public void setHoldEnabled(boolean enabled) {
      this.holdEnabled = enabled;
      if (!enabled) {
         this.heldMask = 0;
         this.holdState = 0;
      }

   }

   public final void setHoldMask(int mask) {
      this.holdMask = mask;
   }

   private void addHeld(int keyCode) {
      for(int i = 0; i < this.heldKeys.length; ++i) {
         // Fills the first free slot; if all 16 slots are taken, the key is not recorded.
         if (this.heldKeys[i] == 0) {
            this.heldKeys[i] = keyCode;
            return;
         }
      }
   }

   private void removeHeld(int keyCode) {
      // Clears every slot holding keyCode, so duplicate entries are all removed.
      for(int i = 0; i < this.heldKeys.length; ++i) {
         if (this.heldKeys[i] == keyCode) {
            this.heldKeys[i] = 0;
         }
      }
   }

   private void clearHeld() {
      for(int i = 0; i < this.heldKeys.length; ++i) {
         this.heldKeys[i] = 0;
      }
   }

   public boolean isHeld(int keyCode) {
      for(int i = 0; i < this.heldKeys.length; ++i) {
         if (keyCode == this.heldKeys[i]) {
            return true;
         }
      }

      return false;
   }

   public synchronized int getHeldBits() {
      int bits;
      // Only currentKey is reported, never any other held key.
      if (this.isHeld(this.currentKey)) {
         bits = 1 << this.currentKey;
      } else {
         bits = 0;
      }

      return bits;
   }

   public synchronized int dequeue() {
      // -1 signals an empty queue, the same value that enqueue refuses to store.
      if (this.head == this.tail) {
         return -1;
      } else {
         int key = this.queue[this.head];
         this.head = this.head + 1 & 15;
         return key;
      }
   }

   public synchronized void enqueue(int key) {
      if (key != -1) {
         int h = this.head & 15;
         // (tail - head) & 15 is the number of pending codes, so at most 14 are kept and any
         // further keys are dropped. For example, head 3 and tail 1 give 14, so nothing is added.
         if ((this.tail - h & 15) < 14) {
            this.queue[this.tail] = key;
            this.tail = this.tail + 1 & 15;
         }

      }
   }
}
