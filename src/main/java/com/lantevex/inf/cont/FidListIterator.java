package com.lantevex.inf.cont;

/**
 * Iterator for an FidLinkedList. 
 * An iterator is just a reference to a position in the list, once created it will remain at that position
 * in the list. If that element is deleted it may cause unpredictable results.
 */
public class FidListIterator
{
   //----------------------------public methods------------------------------------------

   
   /**
    * Return the object at this position, null if there is none
    */
   public final Object current()
   {
      Object ret = null;
      if (element != null)
      {
         ret = element.o;
      }
      
      return ret;
   }
   
   public final boolean next()
   {
      boolean success = false;
      // Stays at the same element and returns false at the last element or when there is none, so
      // a loop can use the result as its end test.
      if (element != null)
      {
         if (element.next != null)
         {
            element = element.next;
            success = true;
         }
      }   
      return success;
   }      
   
   public final boolean prev()
   {
      boolean success = false;
      if (element != null)
      {
         // Likewise returns false at the first element without moving.
         if (element.prev != null)
         {
            element = element.prev;
            success = true;
         }
      }
         
      return success;
   }      
   

//---------------------------------package scope constructor---------------------------------       
   
   FidListIterator(FidLinkedList list, FidLinkedList.FllElement element)
   {
      this.list = list;
      // Only FidLinkedList creates iterators. The list reference is what the list's methods
      // compare by identity to reject another list's iterator.
      this.element = element;
   }
   
   //-------------------------package scope data----------------------------------       
   
   FidLinkedList list = null;
   FidLinkedList.FllElement element = null;
   
   private static final String perforceId = 
   "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/cont/FidListIterator.java#1 $";
}
