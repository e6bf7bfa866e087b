/*
 * Appends three integers at the tail of a new list, then walks it from the head, printing 1, 2 and
 * 3.
 */
package com.lantevex.inf.cont;

/**
 * Need a main class
 */
public class TestFidLinkedList
{
   public static void main(String args[])
   {
      FidLinkedList fll = new FidLinkedList();
   
      // The empty list's tail iterator holds null, so this element becomes both head and tail.
      fll.addAfter(fll.tail(), new Integer(1)); 
      fll.addAfter(fll.tail(), new Integer(2)); 
      fll.addAfter(fll.tail(), new Integer(3)); 
   
      FidListIterator i;
      i =  fll.head();
      // next() returns false on the last element, so each value prints once.
      do
      {
         System.out.println(i.current());
      }
      while(i.next()); 
   }
   
   private static final String perforceId = 
   "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/cont/TestFidLinkedList.java#1 $";

}
