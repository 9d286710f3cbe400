package com.zenrivo.watermark.bean;

/**
 * One selection-change notice carried in Message.obj: the change type and the
 * {list index, grid position} pair (null for whole-list changes).
 */
public class MessageData {
    public int changeType;
    public int[] position;
}
