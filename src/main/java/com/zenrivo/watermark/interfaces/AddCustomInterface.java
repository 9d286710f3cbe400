/*
 * Two callbacks report whether adding a custom template succeeded or failed.
 */
package com.zenrivo.watermark.interfaces;

/**
 * Result of AddCustomTpTask.
 */
public interface AddCustomInterface {
    void customTPSuc();

    void customTPFail();
}
