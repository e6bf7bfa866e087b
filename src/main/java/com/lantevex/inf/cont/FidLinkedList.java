package com.lantevex.inf.cont;

/**
 * <P> Basic linked list implementation. No synchronisation. The "addAfter" and "addBefore"
 * methods are used instead of a simple "put" so that the item can be placed in relation to an iterator.
 * This is the much more efficient way than searching to find the correct location, an operation
 * which may accidentally slow down performance if a user makes an unintentional error. The structure 
 * is "list.addBefore(list.head(), obj)". <br>
 * 
 * Efficiency: 
 *  <br> ------------- 
 * <UL> 
 * <LI>memory occupation may be reduced compared to an array or vector due  to each element
 * being stored in an object of only 4 references and a boolean value. However there is an overhead of 
 * a few unused  object.</LI>
 * <LI>Insertion and removal are O(1) operations.
 *  <li>An efficient recycling mechanism is built in to further reduce garbage generation 
 * </UL>
 */
public class FidLinkedList
{
   //----------------------------------inner classes-------------------------------------------
   
   final class FllElement
   {
      /**
       * inList is cleared on removal, so a second removeAt through another iterator on the same
       * element does nothing.
       */
      FllElement next = null;
      FllElement prev = null;
      Object o = null;
      boolean inList = true;
   }
   
   /**
    * Fixed-size stack of spare elements, reused last in, first out. Once it holds max_size items,
    * further ones are left to the garbage collector.
    */
   class Recycler
   {
      private int max_size = 0;
      
      Recycler(int max_size)
      {
         this.max_size = max_size;
         bin = new Object[this.max_size];
      }
      
      /**
       * Add, dropped if the bin is full
       */
      public final void add(Object o)
      {
         if (x < max_size)
         {
            bin[x++] = o;
         }
      }
   
      /**
       * Take the most recently added object, null if the bin is empty
       */
      public final Object remove()
      {
         Object o = null;
         if (x > 0)
         {
            o = bin[--x];
         }
         
         return o;
      }
   
      FllElement newElement()
      {
         FllElement e = (FllElement)remove();
         if (e == null)
         {
            e = new FllElement();
         }
         
         return e;
      }

      void deleteElement(FllElement e)
      {
         // Dropping the payload stops a binned element from keeping the caller's object reachable.
         e.o = null;
         
         add(e);
      }
   
      private Object[] bin;
      public int x = 0;
   }
   
   //----------------------------------public methods-------------------------------------------
   
   public final boolean isEmpty()
   {
      return noofElements <= 0;
   }

   public final int count()
   {
      return noofElements;
   }
   
   public FidLinkedList() {}
   
   public boolean removeAt(FidListIterator it)
   {
      boolean ret = false;
   
      if (it.list == this)
      {
         // An iterator taken from head() or tail() of an empty list holds null. An element already
         // removed has inList false, so the count is not decremented twice.
         if (it.element != null && it.element.inList)
         {
            FllElement e = it.element;
         
            if (e.next != null)
            {
               e.next.prev = e.prev;
            }
            if (e.prev != null)
            {
               e.prev.next = e.next;
            }
            
            // get head and tail correct
            if (e == head)
            {
               // e.next is still intact here, so head moves to the old second element, or to null
               // if e was the only one.
               head = head.next;
            }
            if (e == tail)
            {
               tail = tail.prev;
            }

            it.element.inList = false; 
            noofElements--;
            
            // Recycled last, because after this newElement may hand the same element out again.
            recycler.deleteElement(it.element);
            
            ret = true;
         }
      }
      
      return ret;
   }
      
   
   /**
    * Insert the object before the reference at the iterator (really it is now before the iterator)
    */
   public boolean addBefore(FidListIterator it, Object o)
   {
      boolean ret = false;
      
      if (it.list == this)
      {
         // An iterator taken while the list was empty adds at the head once the list has elements.
         if (it.element == null) it.element = head;
         FllElement e = recycler.newElement();
         
         if (it.element != null)
         {
            FllElement p = it.element.prev;
            it.element.prev = e;
            e.next = it.element;
            e.prev = p;
            
            if (p != null)
            {
               p.next = e;
            }
         }
         
         e.o = o;
         e.inList = true;
         // On an empty list both it.element and head are null, so this also runs. The count check
         // below then sets tail too.
         if (it.element == head)
         {
            head = e;
         }
         if (noofElements == 0)
         {
            head = e;
            tail = e;
         }
         noofElements++;
         ret = true;
      }
      return ret;
   }
      
   /**
    * Insert the object after the reference at the iterator (really it is now after the iterator)
    */
   public final boolean addAfter(FidListIterator it, Object o)
   {
      boolean ret = false;
      
      if (it.list == this)
      {
         // An iterator taken while the list was empty adds at the tail once the list has elements.
         if (it.element == null) it.element = tail;
         FllElement e = recycler.newElement();
         
         if (it.element != null)
         {
            FllElement  n = it.element.next;
            e.prev = it.element;
            it.element.next = e;
            e.next = n;
            
            if (n != null)
            {
               n.prev = e;
            }
         }
         e.o = o;
         e.inList = true;
         // Also true on an empty list, where both are null. The count check below then sets head,
         // making the single element both ends.
         if (it.element == tail)
         {
            tail = e;
         }
         if (noofElements == 0)
         {
            head = e;
         }
         noofElements++;
         ret = true;
      }
      
      return ret;
   }
      
   
   /**
    * Each call returns a new iterator. On an empty list it holds null, and adding through it
    * creates the first element.
    */
   public FidListIterator head()
   {
      return new FidListIterator(this, head);
   }

   public FidListIterator tail()
   {
      return new FidListIterator(this, tail);
   }

   //-------------------------------private data-------------------------------------------    
   
   private Recycler recycler = new Recycler(50);
   
   private FllElement head = null;
   private FllElement tail = null;
   private int noofElements = 0;
   private int maxNoofElements = 0;
   
   
   private static final String perforceId = 
   "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/cont/FidLinkedList.java#1 $";
}
