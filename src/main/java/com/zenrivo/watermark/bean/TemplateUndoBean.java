package com.zenrivo.watermark.bean;

/**
 * Saved margins and rotation of one area item, restored by undoSwitchTemplateLayer.
 */
public class TemplateUndoBean {
    public float left;
    public float right;
    public float top;
    public float bottom;
    public float rotate;
}
