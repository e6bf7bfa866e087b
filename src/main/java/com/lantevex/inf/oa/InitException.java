package com.lantevex.inf.oa;

/** Thrown if OpenAccess initialisation has gone wrong.
  */
public class InitException extends OAException
{
   /** Make perforce id visible */
   private static final String            perforceId =
      "@(#) $Id: //depot/javaInf/branches/v3.0/com/lantevex/inf/oa/InitException.java#1 $" ;

   /** Construct an OpenAccess initialisation problem exception
     * @param details more details about the problem.
     */
   public InitException(String details)
   {
      // The details text becomes the exception message, and callers can catch it as an
      // OAException.
      super(details);
   }
}
