/*
 * Callbacks that a registration flow uses to report each kind of failure.
 */
package com.dalromex.calldirek2.registration;

public interface IBaseRegistrationProvider
{
    public void onConnectionError();
    public void onUnknownError();
    public void onBadlyDeactivatedAccount();
    public void onServerInternalError();  
}
