package com.lantevex.inf.oa;

/** <p>Indicates a problem with encrypting or decrypting a network message.</p>
  */
public class EncryptionException extends OAException
{
   /** Make perforce id visible */
   private static final String            perforceId = "@(#) $Id:$" ;

   /** @param details human readable exception description
     */
   public EncryptionException(String details)
   {
      // The details text becomes the exception message.
      super(details);
   }
}
