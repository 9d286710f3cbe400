/*
 * A single callback reports, through isSuc, whether building the avatar bitmap succeeded.
 */
package com.zenrivo.watermark.interfaces;

/**
 * Result of AvatarBitmapCreateTask.
 */
public interface AvatarCreateInterface {
    void avatarFinish(boolean isSuc);
}
