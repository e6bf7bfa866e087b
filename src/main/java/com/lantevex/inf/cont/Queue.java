package com.lantevex.inf.cont;

/**
 * A queue.  Simple implementation of a queue, not synchronised.
 * <BR>
 * Efficiency:<BR>
 * - Items are added and removed in fixed time, except when the array has to grow<BR>
 * - The queue is implemented as a array. This is one of the most efficient ways 
 *          of implementing a queue.<BR>
 */
public class Queue
{
   /**
    * Constructer 
    *
    * @param size the size of the array
    * @param growSize number of items to add to underlying array when full
    */
   public Queue(int size, int growSize)
   {  
      initialize(size, growSize);
   }   
   
   /**
    * Constructer 
    * creates a queue of size 10 and grows this by 100 items at a time
    */
   public Queue()
   {
      initialize(10, 100);
   }
   
   /**
    * Put
    */
   public final void put(Object o)
   {
      // Full: drain into a larger queue and take over its array and indexes, keeping item order.
      // For example, size 10 with growSize 100 gives 110 slots.
      if (count >= size)
      {  
         // bin it and create a bigger one         
         Queue t = new Queue(size + growSize, growSize);
         while (!isEmpty())
         {
            t.put(get());
         }
         // copy all back
         size = t.size;
         growSize = t.growSize;
         head = t.head;
         tail = t.tail;
         arr = t.arr;
         count = t.count;
      }

      // do the put
      tail = incr(tail);
      count++;
      arr[tail] = o;
   }
   
   /**
    * Get the first out
    */
   public final Object get()
   {
      Object ret = null;

      if (!isEmpty())
      {
         // head is the slot last taken, so the next item is one past it.
         head = incr(head);
         count--;
         ret = arr[head];
         // ensure garbage collection
         arr[head] = null;
      }
      
      return ret;
   }
   
   /**
    * Return the number of stored items
    */
   public final int count()
   {
      return count;
   }
   /**
    * Returns true if the queue is empty
    */
   public final boolean isEmpty()
   {
      return (count == 0);
   }

   /**
    *  Clear
    */
   public final void clear()
   {
      while (!isEmpty())
      {
         get();
      }
   }
   
   /**
    * Increase the head or tail index by 1, modulo size of underlying array
    */   
   private final int incr(int x)
   {
      x = x + 1;
      // Wraps to 0 at size, keeping indexes within 0 to size-1.
      if (x >= size)
      {
         x = 0;
      }
   
      return x;    
   }

   /**
    * Initialze instance variables
    */
   private final void initialize(int size, int growSize)
   {     
      this.size = size;
      this.growSize = growSize;
   
      arr = new Object[this.size];
   }   
   
   private static final String perforceId = 
   "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/cont/Queue.java#1 $";
    
   int count = 0;   
   int size = 0;   
   int growSize = 0;
   int head = 0;
   int tail = 0;
   Object[] arr; 
}
