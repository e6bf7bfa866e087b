package com.lantevex.inf.oa;

/** An exception thrown when a data item has been requested but it is not
  * valid.
  */
public class InvalidItemException extends RuntimeException
{
   /** Make ID visible */
   private static final String         perforceId =
      "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/InvalidItemException.java#1 $" ;

   /**
     * Constructor.
     *
     * @param  details   the reason for this exception
     */
   public InvalidItemException(String details)
   {
      // Unchecked, so methods that throw it need not declare it. The details text becomes the
      // message.
      super(details);
   }
}
