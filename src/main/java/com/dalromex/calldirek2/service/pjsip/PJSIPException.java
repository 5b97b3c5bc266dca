/*
 * Checked exception for PJSIP failures, optionally carrying a detail message passed to Exception.
 */
package com.dalromex.calldirek2.service.pjsip;

public class PJSIPException extends Exception
{
  private static final long serialVersionUID = 6834103837700138412L;

  public PJSIPException()
  {
  }

  public PJSIPException(String detailMessage)
  {
    super(detailMessage);
  }
}
